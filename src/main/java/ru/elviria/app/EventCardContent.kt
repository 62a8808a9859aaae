/*
 * Renders the body of an event card in Compose, switching between collapsed and expanded layouts
 * from the expanded flag. A header row pairs the badges with an arrow that points up when expanded
 * and down when collapsed. Collapsed cards also show a clamped title. Both states show the meta
 * line and the video note. The expanded block animates in an optional image, selectable details,
 * source actions built from the pulse list, and a map button when a pin exists.
 */
package ru.elviria.app

import androidx.compose.ui.graphics.Color
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Every input is fixed at construction except dark and pulse. Because those two are read through
 * value inside invoke, later changes to them recompose this content.
 */
internal class EventCardContent(
    private val expanded: Boolean,
    private val event: EventItem,
    private val ink: Color,
    private val mist: Color,
    private val onOpenOnMap: (EventItem) -> Unit,
    private val model: RadarModel,
    private val fresh: Boolean,
    private val dark: State<Boolean>,
    private val hasPin: Boolean,
    private val pulse: State<List<EventItem>>,
) {
    @Composable
    operator fun invoke() {
        val ink = ink
        val mist = mist
        val model = model
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Weight 1f gives the badges all the leftover width, which keeps the 18dp arrow
                // pinned to the right edge.
                EventBadges(event, fresh, dark.value, mist, Modifier.weight(1f))
                Icon(
                    if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    null,
                    Modifier.size(18.dp),
                    tint = mist,
                )
            }
            // The title appears only when collapsed, limited to two lines with an ellipsis.
            if (!expanded) {
                Text(
                    event.title,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    color = ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Keyed remember keeps one lambda instance across recompositions until either the
            // callback or the event changes.
            val openOnMap = remember(onOpenOnMap, event) { { onOpenOnMap(event) } }
            // Expired events get a non-clickable meta line. The line limit grows from 1 to 2 when
            // the card is expanded.
            EventMetaText(
                event,
                MaterialTheme.typography.bodySmall,
                mist,
                maxLines = if (expanded) 2 else 1,
                onMapClick = if (event.expired) null else openOnMap,
            )
            VideoSourceNote(event, model, dark.value)
            AnimatedVisibility(visible = expanded) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The image is requested only for a non-blank address, and its height is
                    // capped at 200dp.
                    if (event.image.isNotBlank()) {
                        RemoteImage(
                            model,
                            event.image,
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = 200.dp),
                        )
                    }
                    SelectionContainer { eventSelectableDetails(event, ink) }
                    EventSourceActions(event, pulse.value, mist, model)
                    if (hasPin) {
                        // This uses the same keyed remember as the meta-line callback, so taps
                        // here also send this card's event to onOpenOnMap.
                        val openPinOnMap = remember(onOpenOnMap, event) { { onOpenOnMap(event) } }
                        TextButton(
                            onClick = openPinOnMap,
                            contentPadding = PaddingValues(0.dp),
                        ) { Text("Показать точку на карте") }
                    }
                }
            }
        }
    }
}

// The selectable part of an opened card: the title and the whole summary.
@Composable
internal fun eventSelectableDetails(event: EventItem, ink: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(event.title, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold), color = ink)
        if (event.summary.isNotBlank()) Text(event.summary, style = MaterialTheme.typography.bodyMedium, color = ink)
    }
}
