/*
 * Draws the news settings card as a full-width rounded panel with a thin border, and delegates all
 * of its content to NewsCardInner.
 */
package ru.elviria.app

import androidx.compose.ui.Alignment
import androidx.compose.material3.Text
import androidx.compose.material3.Switch
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Every parameter is forwarded unchanged. This function holds no state and only supplies the panel
 * and line frame colors.
 */
@Composable
fun NewsCardContent(line: Color, panel: Color, newsOn: Boolean, mist: Color, ink: Color, model: RadarModel, newsScope: String, notifyCategories: State<String>, newsCategoriesOpen: MutableState<Boolean>, notifyVibrate: State<Boolean>, notifyRoads: State<Boolean>, notifyRoutes: State<Boolean>, notifyHazard: State<Boolean>, notifyWeather: State<Boolean>) {
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    color = panel,
    border = BorderStroke(1.dp, line),
  ) {
    // Arguments are passed by position in an order that differs from this function's own list,
    // with line moved after newsScope, so any change to NewsCardInner's signature must be mirrored
    // here.
    NewsCardInner(newsOn, mist, ink, model, newsScope, line, notifyCategories, newsCategoriesOpen, notifyVibrate, notifyRoads, notifyRoutes, notifyHazard, notifyWeather)
  }
}

// The card's body, moved here from PlacesTab: the hints switch with the category button, the scope
// chips while hints are on, then the per-kind switches.
@Composable
private fun NewsCardInner(
    newsOn: Boolean,
    tertiaryText: Color,
    primaryText: Color,
    model: RadarModel,
    notifyScope: String,
    border: Color,
    notifyCategories: State<String>,
    categoriesDialog: MutableState<Boolean>,
    vibrate: State<Boolean>,
    roads: State<Boolean>,
    routes: State<Boolean>,
    hazard: State<Boolean>,
    weather: State<Boolean>,
) {
    var categoriesDialogShown by categoriesDialog
    val notifyVibrate by vibrate
    val notifyRoads by roads
    val notifyRoutes by routes
    val notifyHazard by hazard
    val notifyWeather by weather
    // A local row builder shared by the toggles below. An empty subtitle omits the second
    // text line, as the road, route, hazard and weather rows use.
    val settingRow: @Composable (String, String, Boolean, (Boolean) -> Unit) -> Unit =
        { title, subtitle, checked, onChecked ->
            Row(Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title, color = primaryText, fontWeight = FontWeight.Bold)
                    if (subtitle.isNotEmpty()) Text(subtitle, color = tertiaryText, fontSize = 12.sp)
                }
                Spacer(Modifier.width(8.dp))
                Switch(checked = checked, onCheckedChange = onChecked)
            }
        }
    Column {
        // This header row summarises the current scope through PlacesTabScopeNote. The
        // refine button opens the category dialog whatever the switch state is.
        Row(Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Подсказки на карте", color = primaryText, fontWeight = FontWeight.Bold)
                AnimatedContent(notifyScope, label = "scope-note") { with(PlacesTabScopeNote(tertiaryText)) { invoke(it) } }
            }
            OutlinedButton(
                onClick = { categoriesDialogShown = true },
                enabled = true,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text("Уточнить", color = primaryText, fontSize = 13.sp)
            }
            Spacer(Modifier.width(8.dp))
            // The master switch writes only "map" or "off". Turning it on from
            // "places" or "all" therefore replaces that mode with "map".
            Switch(
                checked = newsOn,
                onCheckedChange = { on -> model.setNotifyMode(if (on) "map" else "off") },
            )
        }
        // The scope chips, their note and the categories chip while hints are on.
        AnimatedVisibility(visible = newsOn, modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
            NewsScopeContent(tertiaryText, notifyScope, model, border, notifyCategories, categoriesDialog)
        }
        HorizontalDivider(color = border)
        // The places toggle shows as on only when hints are on and the scope is not
        // "map". Traced: "places" gives on, "all" gives on, "map" gives off, and "off"
        // gives off.
        settingRow(
            "Места из списка",
            "Рестораны, парки и другие точки",
            newsOn && notifyScope != "map",
        ) { model.setNotifyPlacesEnabled(it) }
        HorizontalDivider(color = border)
        settingRow(
            "Вибрация",
            "Короткий сигнал у событий",
            notifyVibrate,
        ) { model.setNotifyVibrate(it) }
        HorizontalDivider(color = border)
        settingRow("Дороги", "", notifyRoads) { model.setNotifyRoads(it) }
        HorizontalDivider(color = border)
        settingRow("Маршруты", "", notifyRoutes) { model.setNotifyRoutes(it) }
        HorizontalDivider(color = border)
        settingRow("Опасности", "", notifyHazard) { model.setNotifyHazard(it) }
        HorizontalDivider(color = border)
        settingRow("Погода", "", notifyWeather) { model.setNotifyWeather(it) }
    }
}
