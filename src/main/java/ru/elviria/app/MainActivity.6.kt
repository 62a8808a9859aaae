/*
 * Holds the map screen's tap and selection handlers plus three dialogs for hazard history and
 * house news. The handlers receive the screen's MutableState holders and a RadarModel. They write
 * UI state such as the building tap, open panels, the district picker and the pending point, then
 * forward selections or lookups to the model. The dialogs keep no state apart from a local expand
 * flag and report choices through callbacks. Each composable picks light or dark colours from its
 * dark flag using the shared palette declared at the top.
 */
package ru.elviria.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.maplibre.android.geometry.LatLng

/**
 * Colours are ARGB longs. The two panel colours carry alpha F2, so dialog backgrounds are slightly
 * translucent, while the Line colours are faint strokes at alpha 33.
 */
val Ink = Color(0xFF12161B)
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
val LineLight = Color(0x331A1F24)
val LineDark = Color(0x33FFFFFF)
val MistLight = Color(0xFF5A6168)
val MistDark = Color(0xFF9AA7B5)
val Alert = Color(0xFFC45C45)

// Tap on a district: a single event is selected directly, several are offered as a list.
private fun openDistrictEvents(
    events: List<EventItem>,
    model: RadarModel,
    city: State<String>,
    buildingTap: MutableState<BuildingTap?>,
    panelOpen: MutableState<Boolean>,
    districtEvents: MutableState<Pair<String, List<EventItem>>?>,
    districtId: Int,
) {
    // When no event matches the district the function returns here, so an empty district leaves
    // the building tap and all open panels untouched.
    val matching = eventsForDistrict(events, districtId)
    if (matching.isEmpty()) return
    // The name falls back in three steps: a non-blank districtName on the first match, then the
    // districtOptions entry for the current city whose first value equals the id as a string, then
    // the generic "Район". For example, id 7 with blank event names uses the option ("7", name) if
    // it exists.
    val districtName = matching.firstOrNull()?.districtName?.takeIf { !it.isBlank() }
        ?: districtOptions(city.value).firstOrNull { it.first == districtId.toString() }?.second
        ?: "Район"
    // The building tap is cleared on both branches, so a district result never shows alongside a
    // previously tapped building.
    buildingTap.value = null
    // One match is selected directly and the panel is closed. Two or more matches are stored with
    // the district name in districtEvents for the list, and the panel is left as it was.
    if (matching.size == 1) {
        model.select(matching.first())
        panelOpen.value = false
    } else {
        districtEvents.value = districtName to matching
    }
}

// Tap on the map: either sets the nearby point or opens the tapped building.
private fun handleMapTap(
    model: RadarModel,
    pickingNearby: MutableState<Boolean>,
    buildingTap: MutableState<BuildingTap?>,
    lon: Double,
    lat: Double,
    label: String?,
) {
    // Picking mode is one-shot: it is switched off before the point is set, so the following tap
    // opens a building again.
    if (pickingNearby.value) {
        pickingNearby.value = false
        // The point is stored at once with the placeholder "На карте", and resolveNearbyLabel is
        // then called for the same coordinates.
        model.setNearbyPoint(lon, lat, "На карте")
        model.resolveNearbyLabel(lon, lat)
    } else {
        // The label from the map may be null. lookupAddress is started for the same coordinates
        // right after the tap is recorded.
        buildingTap.value = BuildingTap(lon, lat, label)
        model.lookupAddress(lon, lat)
    }
}

/**
 * Passes longitude before latitude, which is the order addPlace takes. pendingPoint is cleared
 * only after addPlace returns.
 */
private fun savePlace(
    model: RadarModel,
    point: LatLng,
    pendingPoint: MutableState<LatLng?>,
    label: String,
    kind: Int,
    color: String,
) {
    model.addPlace(label, point.longitude, point.latitude, kind, color)
    pendingPoint.value = null
}

/**
 * Closes the list before selecting, so the selection is not shown under an open list.
 */
private fun selectFromList(model: RadarModel, listOpen: MutableState<Boolean>, event: EventItem) {
    listOpen.value = false
    model.select(event)
}

/**
 * Ends in the same state as the single-match branch of openDistrictEvents: the picker is cleared,
 * the event is selected and the panel is closed.
 */
private fun selectDistrictEvent(
    model: RadarModel,
    districtEvents: MutableState<Pair<String, List<EventItem>>?>,
    panelOpen: MutableState<Boolean>,
    event: EventItem,
) {
    districtEvents.value = null
    model.select(event)
    panelOpen.value = false
}

/**
 * Shows only alerts whose kind is "drone" or "missile"; other kinds are dropped. If only other
 * kinds arrive, the empty-state message is shown. Active alerts are listed first. Closed ones
 * appear only after the user asks for them, and that choice lives in showClosed for as long as the
 * dialog stays composed.
 */
@Composable
private fun HazardHistoryDialog(districtLabel: String, alerts: List<HazardAlertItem>, dark: Boolean, onDismiss: () -> Unit) {
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val text = if (dark) Color(0xFFE8EDF2) else Ink
    val context = LocalContext.current
    val relevant = alerts.filter { it.kind == "drone" || it.kind == "missile" }
    val active = relevant.filter { it.active }
    val closed = relevant.filter { !it.active }
    var showClosed by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = panel,
        shape = RoundedCornerShape(20.dp),
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("История опасности", color = text, fontWeight = FontWeight.Black, fontSize = 21.sp)
                Text(districtLabel, color = mist, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        text = {
            if (relevant.isEmpty()) {
                Text("Опасности по городу или вашему району не было.", color = mist, fontSize = 15.sp, lineHeight = 21.sp)
            } else {
                // The list height is fixed at 520dp whatever the number of alerts.
                LazyColumn(
                    modifier = Modifier.height(520.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    if (active.isNotEmpty()) {
                        item { Text("Сейчас актуально", color = Alert, fontWeight = FontWeight.Black, fontSize = 12.sp) }
                        items(active) { HazardAlertHistoryCard(it, districtLabel, dark, context) }
                    }
                    if (closed.isNotEmpty()) {
                        item { Text("Недавно", color = mist, fontWeight = FontWeight.Black, fontSize = 12.sp) }
                        // Once expanded, closed alerts cannot be collapsed again, because nothing
                        // sets showClosed back to false.
                        if (showClosed) {
                            items(closed) { HazardAlertHistoryCard(it, districtLabel, dark, context) }
                        } else {
                            item {
                                Button(onClick = { showClosed = true }, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, line)) {
                                    Text("Показать ещё", fontWeight = FontWeight.Black)
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Закрыть", fontWeight = FontWeight.Black) } }
    )
}

/**
 * Renders one alert with a share button. Background strength encodes state: an active city-wide
 * alert gets tint alpha 33, an active district alert gets 22, and an inactive alert is
 * transparent. The border uses Alert only while the alert is active.
 */
@Composable
fun HazardAlertHistoryCard(alert: HazardAlertItem, districtLabel: String, dark: Boolean, context: Context) {
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val text = if (dark) Color(0xFFE8EDF2) else Ink
    // This title is used only when the alert's own label is blank. An unknown kind falls back to
    // the generic "Режим опасности".
    val title = when (alert.kind) {
        "missile" -> "Ракетная опасность"
        "drone" -> "Беспилотная опасность"
        else -> "Режим опасности"
    }
    // Only the exact scope "city" counts as city-wide. Any other scope is described as the user's
    // district.
    val city = alert.scope == "city"
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = when {
            alert.active && city -> Color(0x33C45C45)
            alert.active -> Color(0x22C45C45)
            else -> Color.Transparent
        },
        border = BorderStroke(1.dp, if (alert.active) Alert else line),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(11.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // City-wide labels use the same light red in both themes instead of the theme text
                // colour.
                Text(alert.label.ifBlank { title }, color = if (city) Color(0xFFFFB3AD) else text, fontWeight = FontWeight.Black, fontSize = 15.sp)
                // For an active alert, endedLabel is replaced by "идёт сейчас", so only closed
                // alerts show an end time.
                Text("${alert.startedLabel} - ${if (alert.active) "идёт сейчас" else alert.endedLabel}", color = mist, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                if (city) Text("Тревога по городу · данные не по вашему району", color = mist, fontSize = 12.sp, lineHeight = 16.sp)
                else Text("Тревога по вашему району · $districtLabel", color = mist, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Sends the text from hazardAlertShareText as a plain-text ACTION_SEND wrapped in a
            // chooser, so the user picks the target app on every share.
            Box(
                modifier = Modifier.size(34.dp).clip(CircleShape).border(1.dp, mist, CircleShape).background(Color.Transparent).clickable {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, hazardAlertShareText(alert, districtLabel))
                    }
                    context.startActivity(Intent.createChooser(intent, "Поделиться опасностью"))
                },
                contentAlignment = Alignment.Center,
            ) { Text("↗", color = mist, fontWeight = FontWeight.Black, fontSize = 14.sp) }
        }
    }
}

/**
 * Lists events as tappable cards. With an empty list the column renders with no cards and no
 * message. Tapping a card only calls onSelect, so the caller decides whether the dialog closes.
 */
@Composable
fun HouseNewsHistoryDialog(
    districtLabel: String,
    events: List<EventItem>,
    dark: Boolean,
    onSelect: (EventItem) -> Unit,
    onDismiss: () -> Unit,
    title: String = "Новости по этому дому"
) {
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val text = if (dark) Color(0xFFE8EDF2) else Ink
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(20.dp),
        containerColor = panel,
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = text, fontWeight = FontWeight.Black, fontSize = 21.sp)
                Text(districtLabel, color = mist, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        text = {
            val accent = if (dark) Color(0xFF8FD3A6) else Color(0xFF2C7649)
            LazyColumn(modifier = Modifier.height(520.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each card is clipped to its rounded shape before clickable, so the press ripple
                // follows the corners. The title is cut at two lines and the body at three, each
                // ending with an ellipsis.
                items(events) { event ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onSelect(event) },
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, line),
                        color = Color.Transparent,
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(event.category, color = accent, fontWeight = FontWeight.Black, fontSize = 11.sp)
                            Text(event.title, color = text, fontWeight = FontWeight.Black, fontSize = 16.sp, lineHeight = 21.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(event.body, color = mist, fontSize = 14.sp, lineHeight = 19.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                            // The date goes through displayDate before it is shown.
                            Text(displayDate(event.date), color = mist, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("Открыть публикацию →", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Закрыть", fontWeight = FontWeight.Black) } }
    )
}
