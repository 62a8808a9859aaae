/*
 * Stacks the current hazard alert banners in a column. The column animates to its new size
 * whenever the set of banners changes. Each banner is keyed by its alert id, and its dismiss
 * callback calls model.hideHazard with that id. Through hideHazard, a banner reaches back into the
 * model that owns the alerts.
 */
package ru.elviria.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MapTabHazardContent(
    private val hazardAlerts: State<List<HazardAlertItem>>,
    private val model: RadarModel,
    private val dark: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The outer padding applies even when there are no alerts, so an empty column still takes
        // 6.dp at the top.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .padding(top = 6.dp)
                .animateContentSize(
                    animationSpec = tween(
                        durationMillis = 280,
                        easing = FastOutSlowInEasing,
                    ),
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Reading the alerts inside this composable recomposes the column when hazardAlerts
            // changes.
            mapTabHazards(hazardAlerts).forEach { alert ->
                key(alert.id) {
                    HazardAlertBanner(item = alert, isDark = mapTabDark(dark)) {
                        // Runs in the trailing lambda given to HazardAlertBanner and passes only
                        // the id of the alert that banner shows.
                        model.hideHazard(alert.id)
                    }
                }
            }
        }
    }
}
