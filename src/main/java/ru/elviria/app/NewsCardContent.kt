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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.animation.AnimatedVisibility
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

// The card's body: the news switch, the scope and categories while on, then the kinds of pushes.
@Composable
private fun NewsCardInner(
    newsOn: Boolean,
    mist: Color,
    ink: Color,
    model: RadarModel,
    newsScope: String,
    line: Color,
    notifyCategories: State<String>,
    newsCategoriesOpen: MutableState<Boolean>,
    notifyVibrate: State<Boolean>,
    notifyRoads: State<Boolean>,
    notifyRoutes: State<Boolean>,
    notifyHazard: State<Boolean>,
    notifyWeather: State<Boolean>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NewsSwitchRow("Новости", newsOn, ink) { model.setNotifyMode(if (it) "all" else "off") }
        AnimatedVisibility(visible = newsOn) {
            NewsScopeContent(mist, newsScope, model, line, notifyCategories, newsCategoriesOpen)
        }
        NewsSwitchRow("Вибрация", notifyVibrate.value, ink) { model.setNotifyVibrate(it) }
        NewsSwitchRow("Дороги", notifyRoads.value, ink) { model.setNotifyRoads(it) }
        NewsSwitchRow("Маршруты", notifyRoutes.value, ink) { model.setNotifyRoutes(it) }
        NewsSwitchRow("Опасности", notifyHazard.value, ink) { model.setNotifyHazard(it) }
        NewsSwitchRow("Погода", notifyWeather.value, ink) { model.setNotifyWeather(it) }
    }
}

@Composable
private fun NewsSwitchRow(title: String, checked: Boolean, ink: Color, onChecked: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = ink)
        Switch(checked = checked, onCheckedChange = onChecked)
    }
}
