/*
 * Shows the pulse tab on a full-screen surface in the theme background colour, and routes both of
 * its callbacks to tab index 1, the map.
 */
package ru.elviria.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

internal class RadarScreenAnimatedPulseLambda(
    private val model: RadarModel,
    private val tab: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // An event tap passes the event to model.select before it sets the tab, so the
            // selection is made before the map tab is shown.
            PulseTab(model, { event: EventItem -> model.select(event); tab.intValue = 1 }, { tab.intValue = 1 }, Modifier.fillMaxSize())
        }
    }
}
