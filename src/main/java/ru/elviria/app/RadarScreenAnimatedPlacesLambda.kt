/*
 * Shows the places tab on a full-screen surface in the theme background colour and gives it the
 * shared RadarModel.
 */
package ru.elviria.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class RadarScreenAnimatedPlacesLambda(
    private val model: RadarModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            PlacesTab(model, Modifier.fillMaxSize())
        }
    }
}
