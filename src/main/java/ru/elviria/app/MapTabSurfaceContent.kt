/*
 * Draws the feed panel as a rounded, bordered Surface whose height comes from the feedHeight
 * state, with MapTabFeedContent inside. All shared states are handed to the body as the same
 * objects the caller holds. Anything the body writes to feedHeight, feedFilterOpen or listOpen is
 * therefore seen by the caller. A change to feedHeight also resizes this Surface on the next
 * recomposition.
 */
package ru.elviria.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The fields are captured once at construction. Changing values reach the UI only through the
 * State and MutableState holders, which are read during composition.
 */
class MapTabSurfaceContent(
    private val panel: Color,
    private val line: Color,
    private val feedHeight: MutableState<Dp>,
    private val feedFiltered: List<EventItem>,
    private val model: RadarModel,
    private val seen: State<Set<Int>>,
    private val dark: State<Boolean>,
    private val mist: Color,
    private val ink: Color,
    private val feedFilterOpen: MutableState<Boolean>,
    private val listOpen: MutableState<Boolean>,
    private val feedTab: State<Int>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The padding comes before the height, so the height applies inside the margin. If
        // mapTabFeedHeight yields 300.dp, the panel is 300.dp tall and its slot is 316.dp with the
        // 8.dp above and below.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .height(mapTabFeedHeight(feedHeight)),
            shape = RoundedCornerShape(20.dp),
            color = panel,
            border = BorderStroke(1.dp, line),
        ) {
            // Passes the feed list, model, states and colours straight through. It also passes the
            // border colour, so the body can match the outline.
            MapTabFeedContent(
                feedFiltered, model, seen, dark, mist, ink, feedHeight,
                feedFilterOpen, listOpen, line, feedTab
            )()
        }
    }
}
