/*
 * Shows a bordered card for the tapped building while buildingTap holds a tap, and nothing once it
 * is null. Address data is used only when its coordinates match the tap, so a lookup made for
 * another building is ignored. Point events near the tap feed both the sheet content and an
 * optional history dialog. Picking an event in that dialog closes it, clears the tap and the
 * model's address info, then selects the event in the model.
 */
package ru.elviria.app

import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.Alignment
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material.icons.rounded.Close
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.MapTabBuildingTapContent(
    buildingTap: MutableState<BuildingTap?>,
    model: RadarModel,
    ink: androidx.compose.ui.graphics.Color,
    mist: androidx.compose.ui.graphics.Color,
    line: androidx.compose.ui.graphics.Color,
    panel: androidx.compose.ui.graphics.Color,
    cityName: State<String?>,
    addressInfo: State<AddressInfo?>,
    darkMapState: State<Boolean>,
) {
    buildingTap.value?.let { tap ->
        val info = addressInfo.value.takeIf {
            // Both coordinates must be exactly equal; until the matching lookup arrives, label
            // stays null and orgs is empty.
            it != null && it.lng == tap.lng && it.lat == tap.lat
        }
        val label = info?.label
        val orgs: List<OrgItem> = info?.orgs ?: emptyList()
        // Keyed on the tap coordinates, so tapping another building resets the sheet to collapsed;
        // showHouseEvents below is reset the same way.
        val expanded = remember(tap.lng, tap.lat) { mutableStateOf(false) }
        val pulseEvents = model.pulseEvents.collectAsState().value
        // Point events with a spot whose radius (at least 28 m) covers the tapped building
        val tapEvents = remember(pulseEvents, tap.lng, tap.lat) {
            // A spot radius of 0 or less falls back to 28, and smaller radii are raised to 28:
            // radius 10 gives 28, radius 50 gives 50. Matches are ordered newest happenedAt
            // first.
            pulseEvents.filter { event ->
                event.locationType == "point" && event.displaySpots().any { spot ->
                    haversineM(tap.lng, tap.lat, spot.lng, spot.lat) <= spot.radiusM.takeIf { it > 0 }?.toDouble()?.coerceAtLeast(28.0) ?: 28.0
                }
            }.sortedByDescending { it.happenedAt }
        }
        val showHouseEvents = remember(tap.lng, tap.lat) { mutableStateOf(false) }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            shape = RoundedCornerShape(18.dp),
            color = panel,
            tonalElevation = 0.dp,
            border = BorderStroke(1.dp, line)
        ) {
            MapTabSheetContent(
                orgs = orgs,
                ink = ink,
                mist = mist,
                label = label,
                cityName = cityName,
                tap = tap,
                events = tapEvents,
                expanded = expanded,
                model = model,
                showHouseEvents = showHouseEvents,
                buildingTap = buildingTap
            )
        }

        if (showHouseEvents.value) {
            // Uses a non-blank label first, then the house number, then a bare fallback title.
            val houseTitle = label?.takeIf { it.isNotBlank() }
                ?: tap.house?.let { "Дом № $it" }
                ?: "Дом"
            // Remembered so the dialog gets the same lambda across recompositions while
            // showHouseEvents and model are unchanged.
            val selectEvent = remember(showHouseEvents, model) { { event: EventItem ->
                showHouseEvents.value = false
                // Nulling buildingTap removes this whole card on the next composition, and the
                // model's address info is cleared before the event is selected.
                buildingTap.value = null
                model.addressInfo.value = null
                model.select(event)
            } }
            HouseNewsHistoryDialog(
                districtLabel = houseTitle,
                events = tapEvents,
                dark = darkMapState.value,
                onSelect = selectEvent,
                onDismiss = { showHouseEvents.value = false }
            )
        }
    }
}

// The building card, the place sheet's body: the tapped house (or "Здание") with the address under
// it, then the news there and the organisations at the address, folded until asked for.
@Composable
private fun MapTabSheetContent(
    orgs: List<OrgItem>,
    ink: androidx.compose.ui.graphics.Color,
    mist: androidx.compose.ui.graphics.Color,
    label: String?,
    cityName: State<String?>,
    tap: BuildingTap,
    events: List<EventItem>,
    expanded: MutableState<Boolean>,
    model: RadarModel,
    showHouseEvents: MutableState<Boolean>,
    buildingTap: MutableState<BuildingTap?>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tap.house ?: "Здание",
                modifier = Modifier.weight(1f),
                color = ink,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = { buildingTap.value = null; model.addressInfo.value = null }) {
                Icon(Icons.Rounded.Close, contentDescription = null, tint = mist)
            }
        }
        // Uses the address text when the model has it, otherwise the current city
        // name.
        Text(label ?: cityName.value.orEmpty(), color = mist, style = MaterialTheme.typography.labelMedium)
        if (events.isNotEmpty()) {
            TextButton(onClick = { showHouseEvents.value = true }, contentPadding = PaddingValues(0.dp)) {
                Text("Новости по этому дому · ${events.size}", color = Gold)
            }
        }
        if (orgs.isNotEmpty()) {
            TextButton(onClick = { expanded.value = !expanded.value }, contentPadding = PaddingValues(0.dp)) {
                Text(if (expanded.value) "Скрыть организации" else "Организации · ${orgs.size}", color = mist)
            }
            if (expanded.value) orgs.forEach { org ->
                Text(listOf(org.name, org.kind, org.address).filter { it.isNotBlank() }.joinToString(" · "), color = ink, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
