/*
 * Draws the map tab's top bar. It has a city title that opens a city picker, an optional hazard
 * button, a weather chip, and filter and overflow buttons. The caller owns every open flag as a
 * MutableState. This bar only raises those flags, except the overflow menu, which also clears its
 * own. Unread dots and hazard history come from RadarModel flows collected here. Cities, weather,
 * alerts and the city name arrive as State and are read on each recomposition.
 */
package ru.elviria.app

import kotlin.math.roundToInt
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The colours panel, mist and ink are passed in by the caller, while Gold and Alert are used
 * directly. Because the State parameters are read through .value inside this function, a change to
 * any of them recomposes this bar.
 */
@Composable
internal fun MapTabBar(
    model: RadarModel,
    cities: State<List<CityInfo>>,
    weather: State<WeatherInfo>,
    hazardAlerts: State<List<HazardAlertItem>>,
    cityName: State<String>,
    onOpenSettings: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenSupport: () -> Unit,
    panel: Color,
    mist: Color,
    ink: Color,
    hazardOpen: MutableState<Boolean>,
    weatherOpen: MutableState<Boolean>,
    cityPickerOpen: MutableState<Boolean>,
    filtersOpen: MutableState<Boolean>,
    overflowOpen: MutableState<Boolean>,
    cityInfoOpen: MutableState<Boolean>,
) {
    // collectAsState keeps each model flow subscribed while the bar is in composition, and each
    // new emission recomposes it.
    val hazardUnread by model.hazardUnread.collectAsState()
    val weatherUnread by model.weatherUnread.collectAsState()
    val cityBeta by model.cityBeta.collectAsState()
    val hazardHistory by model.hazardHistory.collectAsState()
    // The hazard button is shown only when the history has drone or missile alerts
    val hasAirThreat = hazardHistory.any { it.kind == "drone" || it.kind == "missile" }
    // This flag only tints the hazard button and does not decide whether it is shown. It is true
    // if any entry in either the passed alerts or the collected history is active. For example, a
    // history holding only an inactive drone entry, with no active alerts, still shows the button
    // but with a transparent background.
    val hasHazardAlert = hazardAlerts.value.any { it.active } || hazardHistory.any { it.active }
    Row(Modifier.padding(start = 8.dp, end = 2.dp, top = 3.dp, bottom = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(0.dp)) {
        // weight(1f) gives the title whatever width the buttons leave, and widthIn keeps it at
        // least 88dp. The click is enabled only with more than one city, so with zero or one city
        // a tap does nothing. The same size check hides the swap icon.
        Column(Modifier.weight(1f).widthIn(min = 88.dp).clip(RoundedCornerShape(8.dp)).clickable(enabled = cities.value.size > 1) { cityPickerOpen.value = true }.padding(end = 4.dp), horizontalAlignment = Alignment.Start) {
            Text("Городской пульс", color = ink, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // weight(1f, fill = false) lets the label shrink and ellipsize before it pushes
                // the swap icon out, without stretching when the name is short.
                Text(cityLabel(cityName.value, cityBeta, Gold), modifier = Modifier.weight(1f, fill = false), color = Gold, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (cities.value.size > 1) Icon(Icons.Default.SwapHoriz, "Сменить город", Modifier.size(18.dp), tint = Gold)
            }
        }
        if (hasAirThreat) {
            Box(Modifier.padding(start = 8.dp, end = 2.dp)) {
                // The model's alerts are marked seen first, and then the hazard flag is raised.
                // The 0x33 alpha gives only a faint red wash when an alert is active.
                Surface(onClick = { model.markHazardAlertsSeen(); hazardOpen.value = true }, modifier = Modifier.size(36.dp), shape = RoundedCornerShape(8.dp), color = if (hasHazardAlert) Color(0x33C45C45) else Color.Transparent, border = BorderStroke(1.dp, Color.Transparent)) {
                    Text("!", modifier = Modifier.wrapContentSize(Alignment.Center), color = mist, fontWeight = FontWeight.Black)
                }
                // This is a 7dp unread dot in the top-end corner, nudged 1dp outward. Its
                // panel-coloured ring separates it from the button edge.
                if (hazardUnread) Box(Modifier.align(Alignment.TopEnd).offset(x = 1.dp, y = -1.dp).size(7.dp).clip(CircleShape).background(Alert).border(1.dp, panel, CircleShape))
            }
        }
        Box(Modifier.padding(end = 2.dp)) {
            // Any non-empty weather alert list counts as an alert, and it drives both the amber
            // tint and the warning icon.
            val alert = weather.value.alerts.isNotEmpty()
            Surface(onClick = { model.markWeatherAlertsSeen(); weatherOpen.value = true }, modifier = Modifier.height(36.dp), shape = RoundedCornerShape(8.dp), color = if (alert) Color(0x33C4A035) else Color.Transparent, border = BorderStroke(1.dp, Color.Transparent)) {
                Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The icon is chosen from fog, precipitation and temperature, and it has no
                    // content description.
                    Icon(weatherIcon(weather.value.banner, weather.value.temperature), null, Modifier.size(17.dp))
                    // The temperature is always formatted in Celsius here, because TempUnit.C is
                    // passed unconditionally.
                    Text("${tempValue(weather.value.temperature, TempUnit.C)}°", color = mist, fontWeight = FontWeight.ExtraBold)
                    if (alert) Icon(Icons.Default.Warning, null, Modifier.size(16.dp), tint = Color(0xFFF5C35D))
                }
            }
            // This is the same unread dot as on the hazard button, driven by the weather unread
            // flow.
            if (weatherUnread) Box(Modifier.align(Alignment.TopEnd).offset(x = 1.dp, y = -1.dp).size(7.dp).clip(CircleShape).background(Alert).border(1.dp, panel, CircleShape))
        }
        // Setting the minimum interactive size to zero lets these buttons keep their own size
        // instead of being padded out to the Material touch-target minimum.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            // Refresh, the filter toggle and the overflow menu (MapTabTopBarActions.kt), whose
            // border follows the theme; the city's info and sources are in that menu.
            val dark = model.darkTheme.collectAsState()
            val line = if (dark.value) LineDark else LineLight
            MapTabTopBarActions(model, mist, filtersOpen, line, panel, overflowOpen, onOpenSettings, onOpenProfile, dark, onOpenSupport, ink, cityInfoOpen)
        }
    }
}

/** The overflow menu's items: settings, profile and rules, city info and support. */
@Composable
internal fun MapTabOverflowMenu(
    onOpenSettings: () -> Unit,
    onOpenProfile: () -> Unit,
    model: RadarModel,
    dark: State<Boolean>,
    onOpenSupport: () -> Unit,
    ink: Color,
    overflowOpen: MutableState<Boolean>,
    cityInfoOpen: MutableState<Boolean>,
) {
                val textStyle = MaterialTheme.typography.labelMedium
                // Each item clears overflowOpen before running its action, so the menu closes even
                // when the action opens another screen. City info raises cityInfoOpen rather than
                // calling a callback.
                DropdownMenuItem(text = { Text("Настройки", color = ink, style = textStyle) }, leadingIcon = { Icon(Icons.Default.Settings, null, tint = ink) }, onClick = { overflowOpen.value = false; onOpenSettings() })
                DropdownMenuItem(text = { Text("Профиль и правила", color = ink, style = textStyle) }, leadingIcon = { Icon(Icons.Default.Person, null, tint = ink) }, onClick = { overflowOpen.value = false; onOpenProfile() })
                DropdownMenuItem(text = { Text("Информация о городе", color = ink, style = textStyle) }, leadingIcon = { Icon(Icons.Default.Info, null, tint = ink) }, onClick = { overflowOpen.value = false; cityInfoOpen.value = true })
                DropdownMenuItem(text = { Text("Поддержка проекта", color = ink, style = textStyle) }, leadingIcon = { Icon(Icons.Default.VolunteerActivism, null, tint = ink) }, onClick = { overflowOpen.value = false; onOpenSupport() })
}

internal enum class TempUnit { C }

// The weather glyph from the banner's words and the temperature.
internal fun weatherIcon(banner: String, temperatureC: Double?): ImageVector = when {
    banner.contains("дожд", true) || banner.contains("снег", true) -> Icons.Default.Umbrella
    banner.contains("туман", true) || banner.contains("облач", true) -> Icons.Default.Cloud
    temperatureC != null && temperatureC <= 0.0 -> Icons.Default.AcUnit
    else -> Icons.Default.WbSunny
}

// Whole degrees with a sign, "–" while the temperature is unknown.
internal fun tempValue(temperatureC: Double?, unit: TempUnit): String = when (unit) {
    TempUnit.C -> temperatureC?.let { "%+d".format(it.roundToInt()) } ?: "–"
}
