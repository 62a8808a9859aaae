/*
 * Renders the map-settings tab. It has a master switch for map hints, per-kind toggles, a dialog
 * for finer category choice, and the list of saved places with delete buttons. PlacesTab reads
 * every setting as Compose state from RadarModel's flows and writes changes back only through the
 * model's setters, so the model stays the single source of truth. The category dialog is opened by
 * local state in PlacesTab and reads and writes the same model. SoftAppear is a standalone helper
 * that delays its content and then fades it in.
 */
package ru.elviria.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * These colors are internal so other files in the module can share them; the two panel colors
 * below stay private to this file.
 */
internal val Ink = Color(0xFF12161B)
/**
 * Card and dialog backgrounds, picked by the dark-theme flag wherever a panel is drawn.
 */
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
internal val LineLight = Color(0x331A1F24)
internal val LineDark = Color(0x33FFFFFF)
internal val MistLight = Color(0xFF5A6168)
internal val MistDark = Color(0xFF9AA7B5)

/**
 * Wraps content so it appears after delayMs and fades in over 240 ms. For example, delayMs = 300
 * keeps it invisible for 300 ms and fully opaque at about 540 ms. The content is composed and laid
 * out from the start, so it keeps its space while transparent.
 */
@Composable
internal fun SoftAppear(delayMs: Int, content: @Composable () -> Unit) {
    // The initial value is computed once, with no remember key. A zero or negative delay starts
    // visible, so nothing animates. Nothing ever sets this back to false, so a later change of
    // delayMs never hides the content again.
    var visible by remember { mutableStateOf(delayMs <= 0) }
    // The effect is keyed on delayMs, so a new delay restarts the wait. Because visible stays true
    // once set, the restart has no visible effect.
    LaunchedEffect(delayMs) {
        if (delayMs > 0) delay(delayMs.toLong())
        visible = true
    }
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(240, easing = FastOutSlowInEasing),
        label = "soft-alpha",
    )
    // The alpha is applied in the graphics layer, so fading redraws the content without
    // recomposing or remeasuring it.
    Box(Modifier.graphicsLayer { this.alpha = alpha }) { content() }
}

/**
 * Dialog with one switch per notification category from the model. Each switch calls the model
 * directly, and both an outside tap and the confirm button close it through onDismiss.
 */
@Composable
private fun NotifyCategoriesDialog(
    model: RadarModel,
    themeDark: Boolean,
    onDismiss: () -> Unit,
) {
    // The category rows come from a flow, so the dialog recomposes when the list itself changes.
    val categories by model.notifyCategories.collectAsState()
    // The checked set is read straight from the model on each composition rather than collected
    // from a flow. A switch shows as on when its row key is in this set.
    val checked = model.notifyCategoryChecked()
    val surface = if (themeDark) DarkPanel else PaperPanel
    val ink = if (themeDark) Color(0xFFE8EDF2) else Ink
    val mist = if (themeDark) MistDark else MistLight
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Что показывать на карте", color = ink, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                categories.forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(row.icon, contentDescription = null, tint = mist)
                            Text(row.label, color = ink)
                        }
                        // The switch only reports the new value to the model; its displayed state
                        // follows the checked set on the next composition.
                        Switch(
                            checked = row.key in checked,
                            onCheckedChange = { on -> model.toggleNotifyCategory(row.key, on) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Готово") }
        },
        containerColor = surface,
    )
}

/**
 * Builds the scrolling settings list, then shows the category dialog on top when its flag is set.
 * Every toggle forwards to a RadarModel setter rather than holding state here.
 */
@Composable
internal fun PlacesTab(model: RadarModel, modifier: Modifier) {
    val places by model.places.collectAsState()
    val darkTheme by model.darkTheme.collectAsState()
    val notifyMode by model.notifyMode.collectAsState()
    val notifyVibrate by model.notifyVibrate.collectAsState()
    val notifyRoads by model.notifyRoads.collectAsState()
    val notifyRoutes by model.notifyRoutes.collectAsState()
    val notifyHazard by model.notifyHazard.collectAsState()
    val notifyWeather by model.notifyWeather.collectAsState()
    val notifyCategories by model.notifyCategories.collectAsState()
    // This flag lives only in this composition; it is set by the refine button and cleared by the
    // dialog's onDismiss.
    var categoriesDialogShown by remember { mutableStateOf(false) }
    val tertiaryText = if (darkTheme) MistDark else MistLight
    val primaryText = if (darkTheme) Color(0xFFE8EDF2) else Ink
    val panel = if (darkTheme) DarkPanel else PaperPanel
    val border = if (darkTheme) LineDark else LineLight
    // Every mode except "off" counts as hints being on. For example, "places" or "all" both show
    // the master switch as on.
    val placesOnMap = notifyMode != "off"
    // Any mode other than "map" or "places" (including "off") counts as "all".
    val notifyScope = when (notifyMode) {
        "map" -> "map"
        "places" -> "places"
        else -> "all"
    }
    // This Android context is used only by the MIUI buttons, which open system settings screens.
    val context = LocalContext.current
    // The background is applied before the status-bar inset and padding, so it also fills behind
    // the status bar while the content starts below it.
    LazyColumn(
        modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                "Карта",
                color = primaryText,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text("Небольшая карта у главного экрана", color = tertiaryText, fontSize = 14.sp)
        }
        // The battery and autostart hint card is added only on MIUI devices; elsewhere the list
        // starts directly with the settings card.
        if (isMiui()) {
            item {
                Card(
                    colors = CardDefaults.cardColors(containerColor = panel),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Мобильная сеть на MIUI", color = primaryText, fontWeight = FontWeight.Bold)
                        Text(
                            "Чтобы данные шли в фоне: выключи оптимизацию батареи и разреши автозапуск/фоновую активность.",
                            color = tertiaryText,
                            fontSize = 13.sp,
                        )
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilledTonalButton(
                                onClick = { openBatterySettings(context) },
                                modifier = Modifier.weight(1f),
                            ) { Text("Батарея") }
                            FilledTonalButton(
                                onClick = { openAutostartSettings(context) },
                                modifier = Modifier.weight(1f),
                            ) { Text("Автозапуск") }
                        }
                    }
                }
            }
        }
        item {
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
            Card(
                colors = CardDefaults.cardColors(containerColor = panel),
                border = BorderStroke(1.dp, border),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column {
                    // This header row summarises the current scope through notifyModeLabel. The
                    // refine button opens the category dialog whatever the switch state is.
                    Row(Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Подсказки на карте", color = primaryText, fontWeight = FontWeight.Bold)
                            Text(notifyModeLabel(notifyScope), color = tertiaryText, fontSize = 12.sp)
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
                            checked = placesOnMap,
                            onCheckedChange = { on -> model.setNotifyMode(if (on) "map" else "off") },
                        )
                    }
                    HorizontalDivider(color = border)
                    // The places toggle shows as on only when hints are on and the scope is not
                    // "map". Traced: "places" gives on, "all" gives on, "map" gives off, and "off"
                    // gives off.
                    settingRow(
                        "Места из списка",
                        "Рестораны, парки и другие точки",
                        placesOnMap && notifyScope != "map",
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
        }
        item {
            Spacer(Modifier.height(8.dp))
            Text(
                "Добавляются кнопкой ⬈ на карте: центрируй карту где нужно — и сохрани точку.",
                color = primaryText,
                fontSize = 13.sp,
            )
        }
        // With no saved places, a hint card takes the place of the list.
        if (places.isEmpty()) {
            item {
                Card(
                    colors = CardDefaults.cardColors(containerColor = panel),
                    border = BorderStroke(1.dp, border),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        "Добавь рестораны, парки или любимые точки — после этого их можно будет скрывать и показывать прямо на карте.",
                        color = tertiaryText,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }
        // Each key joins label, index and longitude, so items with the same label or coordinates
        // still get distinct keys. After a removal, every later item's index and key change.
        itemsIndexed(places, key = { index, place -> "${place.label}-$index-${place.lng}" }) { _, place ->
            Card(
                colors = CardDefaults.cardColors(containerColor = panel),
                border = BorderStroke(1.dp, border),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A small circle filled with the border color serves as a plain marker before
                    // each place.
                    Box(
                        Modifier.size(14.dp).clip(CircleShape).background(border),
                    )
                    Column(Modifier.padding(start = 12.dp).weight(1f)) {
                        Text(place.label, color = primaryText, fontWeight = FontWeight.Bold)
                        // Coordinates show five decimals, using the default locale's decimal
                        // separator. For example, 55.751244 becomes 55.75124, or 55,75124 under a
                        // Russian locale.
                        Text("${"%.5f".format(place.lat)}, ${"%.5f".format(place.lng)}", color = tertiaryText, fontSize = 12.sp)
                    }
                    // Removal passes the place's coordinates, not its list index, to the model.
                    IconButton(onClick = { model.removePlaceAt(place.lat, place.lng) }) {
                        Icon(Icons.Default.Close, contentDescription = "Удалить", tint = primaryText)
                    }
                }
            }
        }
    }
    // The dialog sits outside the LazyColumn, so it does not scroll with the list and can show
    // whatever the scroll position.
    if (categoriesDialogShown) {
        NotifyCategoriesDialog(
            model = model,
            themeDark = darkTheme,
            onDismiss = { categoriesDialogShown = false },
        )
    }
}
