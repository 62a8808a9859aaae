/*
 * Renders the map tab's event feed as a resizable sheet: a handle that can be tapped or dragged, a
 * header with filter, refresh and close controls, a collapsible filter panel, and a lazy list of
 * up to thirty events. The class keeps no state of its own. It reads and writes MutableState
 * holders supplied by its caller, for the sheet height, filter-panel visibility and list
 * visibility, so every change made here recomposes whatever else observes those holders.
 * Refreshing goes through the model, and each row gets the shown list together with its own index.
 */
package ru.elviria.app

import androidx.compose.material3.Surface
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class MapTabFeedContent(
    private val feedFiltered: List<EventItem>,
    private val model: RadarModel,
    private val seen: State<Set<Int>>,
    private val dark: State<Boolean>,
    private val mist: Color,
    private val ink: Color,
    private val feedHeight: MutableState<Dp>,
    private val feedFilterOpen: MutableState<Boolean>,
    private val listOpen: MutableState<Boolean>,
    private val line: Color,
    private val feedTab: State<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
                    // Sheet handle: tap toggles between the tall and short height, drag resizes
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(28.dp)
                            .clickable {
                                // The 400.dp threshold picks the direction: a height of 240 or a
                                // dragged 350 jumps to 460, while 460 drops to 240, so a tap
                                // always lands on one of the two presets.
                                feedHeight.value =
                                    if (feedHeight.value < 400.dp) 460.dp else 240.dp
                            }
                            .pointerInput(Unit, MapTabFeedDragHandler(feedHeight)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The handle colour follows the dark state rather than the mist colour
                        // passed in.
                        val sheetMist = if (dark.value) MistDark else MistLight
                        Canvas(Modifier.size(22.dp, 12.dp)) {
                            val w = 2.2f.dp.toPx()
                            val style =
                                Stroke(
                                    width = w,
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round,
                                )
                            val path =
                                Path().apply {
                                    // The path runs from the bottom-left corner, inset by 2dp, up
                                    // to the top centre and down to the bottom-right corner. On
                                    // the 22x12dp canvas that is (2, 10), then (11, 2), then (20,
                                    // 10), which draws an upward caret.
                                    moveTo(2.dp.toPx(), size.height - 2.dp.toPx())
                                    lineTo(size.width / 2f, 2.dp.toPx())
                                    lineTo(size.width - 2.dp.toPx(), size.height - 2.dp.toPx())
                                }
                            drawPath(path, sheetMist, style = style)
                        }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Лента",
                            Modifier.weight(1f),
                            color = mist,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Flipping this state shows or hides the animated filter panel below. The
                        // same holder is also handed to FeedFilterIcon.
                        IconButton(onClick = { feedFilterOpen.value = !feedFilterOpen.value }) {
                            FeedFilterIcon(feedFilterOpen, mist)
                        }
                        IconButton(onClick = { model.refreshFeed() }) {
                            FeedRefreshIcon(mist)
                        }
                        // Closing only sets listOpen to false. Whether this content then
                        // disappears depends on how the caller reacts to that state.
                        TextButton(
                            onClick = { listOpen.value = false },
                            contentPadding = PaddingValues(0.dp),
                        ) { FeedHideLabel(mist) }
                    }
                    AnimatedVisibility(
                        visible = feedFilterOpen.value,
                        enter = expandVertically() + fadeIn(),
                        exit = shrinkVertically() + fadeOut(),
                    ) {
                        FeedFilterPanel(model, line, feedTab, mist)
                    }
                    LazyColumn(
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Only the first 30 filtered events are shown, or fewer if the list is
                        // shorter. This truncated list is what each MapTabFeedItemContent receives, so every
                        // row sees the same subset.
                        val visible = feedFiltered.take(30)
                        items(
                            visible.size,
                            key = ItemKeyLambda({ index, ev -> "${(ev as EventItem).id}-$index" }, visible),
                            contentType = ItemTypeLambda(visible),
                        ) { index ->
                            MapTabFeedItemContent(visible, model, mist, seen, dark, listOpen)(this, index)
                        }
                        // When nothing passes the filter, a single placeholder item takes the
                        // list's place.
                        if (visible.isEmpty()) {
                            item { EmptyFeed(ink, mist) }
                        }
                    }
        }
    }
}

// The feed tabs: all events, or only residents' reports (the model's feedTab, 0 or 1).
@Composable
private fun FeedFilterPanel(model: RadarModel, line: Color, feedTab: State<Int>, mist: Color) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("Все", "От жителей").forEachIndexed { i, label ->
            val active = feedTab.value == i
            Surface(onClick = { model.setFeedTab(i) }, shape = RoundedCornerShape(999.dp), color = Color.Transparent, border = BorderStroke(1.dp, if (active) Gold else line)) {
                FeedTabLabel(active, label, mist)
            }
        }
    }
}

@Composable
private fun EmptyFeed(ink: Color, mist: Color) {
    Column(Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Пока пусто", color = ink, style = MaterialTheme.typography.titleSmall)
        Text("Измените фильтр или обновите ленту.", color = mist, style = MaterialTheme.typography.bodySmall)
    }
}
