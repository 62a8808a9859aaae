/*
 * Draws one entry of the event feed inside a lazy list. It looks up the event at the given index
 * and shows it with an unseen flag and a remembered click action. A banner follows only at listed
 * positions.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class MapTabFeedItemContent(
    private val items: List<EventItem>,
    private val model: RadarModel,
    private val mist: Color,
    private val seen: State<Set<Int>>,
    private val dark: State<Boolean>,
    private val listOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Index i must be below items.size, or the lookup throws.
        val item = items[i]
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed on model and item, so the same action instance survives recomposition and is
            // rebuilt only when the event at this index changes.
            val onClick = remember(model, item) { MapTabEventAction(model, item) }
            // The third argument is true when the event's id is absent from the set that
            // mapTabSeenIds reads from seen.
            EventRow(
                item, model, item.id !in mapTabSeenIds(seen),
                mapTabDark(dark), onClick
            )
            // Ad banners are inserted after the configured feed positions
            if (i in FEED_BANNER_AFTER) {
                // The row index is passed along, so each banner slot is told which feed position
                // it follows.
                YandexFeedBanner(i, mist, mapTabDark(dark))
            }
        }
    }

    // A feed row's tap closes the feed and makes the event the map's selection (selectFromList).
    private fun MapTabEventAction(model: RadarModel, item: EventItem): () -> Unit = { selectFromList(model, listOpen, item) }
}
