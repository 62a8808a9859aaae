/*
 * Draws the feed tab as a lazy list of event cards with a scroll bar drawn over it; both use the
 * same listState, so the bar follows the list. Each card reads and writes hoisted state:
 * expandedId holds the id of the one open card, seen marks viewed ids, and section and sort are
 * passed to every card. After the cards, the list adds an archive footer when more archive items
 * exist. It also adds an empty-state item, which gets the search text and filter states, when the
 * sorted list is empty.
 */
package ru.elviria.app

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Таб «Лента»: список событий или пустое состояние при пустом отборе.
 */
@Composable
internal fun PulseTabContent(
    searchQuery: String,
    pulse: List<EventItem>,
    sorted: List<EventItem>,
    sortedAll: List<EventItem>,
    archiveHasMore: Boolean,
    listState: LazyListState,
    onOpenOnMap: (EventItem) -> Unit,
    expandedId: MutableIntState,
    seen: State<Set<Int>>,
    section: MutableIntState,
    sort: MutableIntState,
    archiveVisible: MutableIntState,
    model: RadarModel,
    ink: Color,
    mist: Color,
    panel: Color,
    line: Color,
    dark: State<Boolean>,
    source: MutableIntState,
    categoryFilter: MutableState<String?>,
    onMapOnly: MutableState<Boolean>
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The 10 dp end padding leaves a strip at the right edge for the scroll bar drawn on top
        // of the list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(end = 10.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys join id and position, so an id that occurs twice in sorted still gets distinct
            // keys (id 7 at indexes 0 and 3 gives "7-0" and "7-3"). Expansion compares ids:
            // tapping the open card stores -1, which closes it, and tapping another card replaces
            // it. Cards that share an id open together. Open on map looks the id up in pulse, not
            // in sorted, and does nothing when there is no match.
            itemsIndexed(
                sorted,
                key = { index, event -> "${event.id}-$index" },
            ) { index, item ->
                EventItemCard(
                    item,
                    expanded = expandedId.value == item.id,
                    onToggle = {
                        expandedId.value = if (expandedId.value == item.id) -1 else item.id
                    },
                    seen = seen.value.contains(item.id),
                    section = section.value,
                    sort = sort.value,
                    ink = ink,
                    mist = mist,
                    panel = panel,
                    line = line,
                    dark = dark.value,
                    model = model,
                    onOpenOnMap = {
                        pulse.firstOrNull { event -> event.id == item.id }?.let(onOpenOnMap)
                    },
                )
                // An in-feed banner slot follows the cards at PULSE_BANNER_AFTER; it takes no
                // room until an ad loads.
                if (index in PULSE_BANNER_AFTER) YandexFeedBanner(index, mist, dark.value)
            }
            // The footer comes after all cards and receives the full sorted list and the
            // archiveVisible counter.
            if (archiveHasMore) {
                item {
                    ArchiveLoadMoreItem(line, sortedAll, panel, archiveVisible)(this)
                }
            }
            // This item is added only when there are no cards; it can still follow the archive
            // footer.
            if (sorted.isEmpty()) {
                item {
                    EmptyStateItem(
                        ink, searchQuery, mist, section, source, categoryFilter, onMapOnly
                    )(this)
                }
            }
        }
        // Declared after the list inside the Box, so it is drawn on top of the list at the end
        // edge.
        PulseScrollBar(
            state = listState,
            rail = line,
            muted = Gold.copy(alpha = 0.55f),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .padding(vertical = 4.dp)
        )
    }
}

// One card of the list: EventCardContent on a bordered surface that toggles it open.
@Composable
private fun EventItemCard(
    item: EventItem,
    expanded: Boolean,
    onToggle: () -> Unit,
    seen: Boolean,
    section: Int,
    sort: Int,
    ink: Color,
    mist: Color,
    panel: Color,
    line: Color,
    dark: Boolean,
    model: RadarModel,
    onOpenOnMap: () -> Unit,
) {
    // An opened card has been viewed: the model marks it seen.
    if (expanded) LaunchedEffect(item.id) { model.markSeen(item.id) }
    Surface(onClick = onToggle, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = panel, border = BorderStroke(1.dp, line)) {
        Column {
            // Only the active section marks unseen events fresh.
            EventCardContent(
                expanded, item, ink, mist, { onOpenOnMap() }, model, fresh = !seen && section == 0,
                dark = rememberUpdatedState(dark), hasPin = item.onMap(), pulse = model.pulseEvents.collectAsState(),
            )()
            // The active section also tells the event's age.
            val age = if (section == 0) hoursAgoLabel(item.happenedAt) else ""
            if (age.isNotBlank()) Text(age, Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp), color = mist, style = MaterialTheme.typography.labelSmall)
        }
    }
}
