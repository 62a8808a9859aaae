/*
 * Builds a filter panel for the map tab, shown inside an animated-visibility block. It starts with
 * a wrapping row of general chips. When their switches are on, a horizontally scrolling row of
 * bus-route chips and one of district chips follow. Up to two gold hint lines come last. Every
 * input is a State holder read here, so the panel recomposes whenever one changes. Route and
 * district chips act through the toggle calls on model rather than by writing these holders.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnimatedVisibilityScope.MapTabFilterPanel(
    model: RadarModel, showBus: State<Boolean>, showAreas: State<Boolean>, sortNear: State<Boolean>, askNearby: () -> Unit, hideViewed: State<Boolean>, chip: State<String>, dark: State<Boolean>, markAllReadConfirm: MutableState<Boolean>, transit: State<String>, hiddenRoutes: State<Set<String>>, districts: State<String>, hiddenDistricts: State<Set<String>>, nearPickMode: MutableState<Boolean>, nearHint: State<String>
) {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The general chips wrap onto further lines when they overflow the width, with 4 dp gaps
        // horizontally and vertically.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            MapTabFlowRowContent(
                model = model, showAreas = showAreas, sortNear = sortNear, askNearby = askNearby, hideViewed = hideViewed, chip = chip, dark = dark, markAllReadConfirm = markAllReadConfirm, showBus = showBus
            ).Content(this)
        }
        if (showBus.value) {
            // Keyed on the raw transit string, so the route list is rebuilt only when that string
            // changes, not when a hidden set or the theme changes.
            val routes = remember(transit.value) { transitRouteOptions(transit.value) }
            // An empty list omits the whole row, leaving no blank scrolling strip.
            if (routes.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for ((rid, label) in routes) {
                        // A route is on unless its id is in hiddenRoutes, so an empty set shows
                        // every route on. Example: routes r1 and r2 with hidden {r2} give r1 on
                        // and r2 off.
                        val on = rid !in hiddenRoutes.value
                        // The click lambda is remembered per model and route id, so each chip
                        // keeps one lambda instance across recompositions.
                        BusChip(
                            rid, label, on, dark.value, remember(model, rid) {
                                { model.toggleBusRoute(rid) }
                            })
                    }
                }
            }
        }
        if (showAreas.value) {
            // Same keying as the route list: districts are rebuilt only when the districts string
            // changes.
            val zones = remember(districts.value) { districtOptions(districts.value) }
            if (zones.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Visibility and toggling go by the district id; the chip shows the other two fields
                    for ((did, key, label) in zones) {
                        // Same rule as routes: a district with its did in hiddenDistricts is drawn
                        // off.
                        val on = did !in hiddenDistricts.value
                        // Route chips are reused for districts; here the first argument is the key
                        // field, where route chips pass the route id.
                        BusChip(
                            key, label, on, dark.value, remember(model, did) {
                                { model.toggleDistrict(did) }
                            })
                    }
                }
            }
        }
        // The pick-mode prompt does not depend on the hint below, so both lines can show at once.
        if (nearPickMode.value) Text(
            "Тапните на карте, где вы находитесь", modifier = Modifier.padding(bottom = 4.dp), color = Gold, style = MaterialTheme.typography.labelMedium
        )
        val hint = nearHint.value
        // A blank or whitespace-only hint shows nothing.
        if (hint.isNotBlank()) Text(
            hint, modifier = Modifier.padding(bottom = 4.dp), color = Gold, style = MaterialTheme.typography.labelMedium
        )
    }
}
