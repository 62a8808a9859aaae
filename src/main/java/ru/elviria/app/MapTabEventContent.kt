/*
 * Draws the card for one selected map event: badges, title, meta line, video source note, an
 * optional image, the summary or full detail, and a hide button. All state belongs to the caller.
 * detailExpanded switches the card between a compact two-line view and a full view with selectable
 * text and source actions. The district click writes listOpen and districtNewsOpen, and
 * model.select picks the shown event, where null clears the selection.
 */
package ru.elviria.app

import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun MapTabEventContent(
    event: EventItem,
    mist: Color,
    model: RadarModel,
    ink: Color,
    seen: State<Set<Int>>,
    dark: State<Boolean>,
    detailExpanded: MutableState<Boolean>,
    filtered: List<EventItem>,
    listOpen: MutableState<Boolean>,
    districtNewsOpen: MutableState<Pair<String, List<EventItem>>?>,
    pulse: State<List<EventItem>>,
) {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // An event counts as unread while its id is missing from seen, so the badge
                // updates when that set changes.
                EventBadges(event, fresh = event.id !in seen.value, dark = dark.value, color = mist)
                if (!detailExpanded.value) {
                    Text(event.title, style = MaterialTheme.typography.titleMedium, color = ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // Flipping detailExpanded switches the title, image, summary and detail branches below
            // in one recomposition.
            IconButton(onClick = { detailExpanded.value = !detailExpanded.value }) {
                DetailToggleIcon(mist, expanded = detailExpanded.value)
            }
            // Selecting null clears the model's current event.
            IconButton(onClick = { model.select(null) }) {
                supportCloseIcon(mist)
            }
        }
        EventMetaText(
            event,
            MaterialTheme.typography.bodySmall,
            mist,
            // A district with at most one event selects it directly; otherwise the district's news list opens.
            onDistrictClick = event.districtId?.let { did ->
                {
                    // Counting from filtered means active filters apply. With one match that event
                    // is selected. With zero matches the shown event is kept. Three matches open
                    // the news list under the district name, or under the fallback label when the
                    // name is blank.
                    val dist = eventsForDistrict(filtered, did)
                    if (dist.size <= 1) {
                        model.select(dist.firstOrNull() ?: event)
                        listOpen.value = false
                    } else {
                        districtNewsOpen.value = (event.districtName?.takeIf { it.isNotBlank() } ?: "Район") to dist
                    }
                }
            },
        )
        VideoSourceNote(event, model, dark = dark.value)
        // The image needs both the expanded state and a non-blank address, and its height is
        // capped at 220 dp.
        if (detailExpanded.value && event.image.isNotBlank()) {
            RemoteImage(model, event.image, Modifier.fillMaxWidth().heightIn(max = 220.dp))
        }
        if (!detailExpanded.value) {
            Text(event.summary, style = MaterialTheme.typography.bodyMedium, color = ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        } else {
            SelectionContainer {
                eventSelectableDetails(event, ink = ink)
            }
            // The source actions get the current pulse list as their context.
            EventSourceActions(event, pulse.value, mist, model)
        }
        // The event is hidden before the selection is cleared, so the card leaves with it.
        TextButton(
            onClick = {
                model.toggleHidden(event.id)
                model.select(null)
            },
            contentPadding = PaddingValues(0.dp),
        ) {
            HideFromMapText(mist)
        }
    }
}

@Composable
private fun DetailToggleIcon(mist: Color, expanded: Boolean) {
    Icon(
        if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
        contentDescription = if (expanded) "Свернуть" else "Подробнее",
        tint = mist,
    )
}
