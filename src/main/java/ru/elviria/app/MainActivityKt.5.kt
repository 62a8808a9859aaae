/*
 * Shows a five-step onboarding screen: a header with a step counter and a close button, a centered
 * card whose icon, title and text depend on the step, and a bottom button that advances the steps.
 * The caller owns the step number and the skip and next actions, and the card only renders what it
 * is given. City state comes from StateFlows on RadarModel, so picking a city here updates the
 * model, and the card recomposes to show the result. On step 1, the city can be found from device
 * location after a permission check, or chosen from a picker dialog that is controlled by a
 * remembered local flag.
 */
package ru.elviria.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.WbCloudy
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ink is the text and icon colour in light mode; in dark mode a fixed light grey is used instead.
 */
internal val Ink = Color(0xFF12161B)
/**
 * The leading F2 byte is the alpha, so both panel colours are slightly translucent.
 */
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
/**
 * These have a low alpha of 0x33 and are only used as the thin card border.
 */
internal val LineLight = Color(0x331A1F24)
internal val LineDark = Color(0x33FFFFFF)
/**
 * Mist colours are for secondary text: the step counter and the location status line.
 */
internal val MistLight = Color(0xFF5A6168)
internal val MistDark = Color(0xFF9AA7B5)

@Composable
internal fun OnboardingOverlay(
    model: RadarModel,
    step: Int,
    dark: Boolean,
    onNext: () -> Unit,
    onSkip: () -> Unit
) {
    // Each palette pair is resolved once from the dark flag and then used for every element below.
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val textColor = if (dark) Color(0xFFE8EDF2) else Ink
    val context = LocalContext.current
    val cities by model.cities.collectAsState()
    val selectedSlug by model.citySlug.collectAsState()
    // Subscribed so the overlay recomposes when the city name changes.
    model.cityName.collectAsState()
    val pinnedCities by model.pinnedCities.collectAsState()
    // This state drives both whether the location button is enabled and which status line is shown
    // under it.
    val locateState by model.onboardCityLocate.collectAsState()

    // The flag is only set back to false by the dialog's dismiss callback, so the picker stays
    // open after a city is selected unless the dialog dismisses itself.
    var showCityPicker by remember { mutableStateOf(false) }

    // Any granted entry counts as success, so approving coarse location alone still leads to
    // locating. Refusing both permissions reports an error through the model's onboarding state
    // rather than through this composable.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.any { it }) {
            model.locateAndSelectNearestCity()
        } else {
            model.reportOnboardCityError("Нужен доступ к геолокации")
        }
    }

    // Asks for location permission first if neither fine nor coarse access is granted.
    val requestLocate: () -> Unit = remember(context, model, locationPermissionLauncher) {
        {
            // Either permission alone is enough to skip the prompt, which matches the launcher
            // callback's rule that any grant is sufficient.
            val fineGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            val coarseGranted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (!fineGranted && !coarseGranted) {
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            } else {
                model.locateAndSelectNearestCity()
            }
        }
    }

    // The tips fill steps 2 to 4 in order; the step number minus 2 gives the index into this list.
    val tips = listOf(
        Triple(
            Icons.Outlined.Layers,
            "Слои карты",
            "Автобусы и районы включаются кнопками над картой. Скрывайте лишнее — оставляйте важное."
        ),
        Triple(
            Icons.Default.WbCloudy,
            "Погода",
            "Температура в шапке. Если есть предупреждение — золотая рамка. Нажмите, чтобы прочитать."
        ),
        Triple(
            Icons.Default.Notifications,
            "Уведомления",
            "Долгий тап по карте — «моё место». Во вкладке «Уведомления» — радиус и что присылать. " +
                if (isMiui()) "На Xiaomi разрешите автозапуск — иначе пуши могут не приходить." else ""
        )
    )
    // Clamping keeps the counter and the tip index in range; for example, step 7 becomes 4, which
    // selects the third tip, and step -1 becomes 0.
    val current = step.coerceIn(0, 4)
    // Steps 0 and 1 have fixed content, and every later step takes its content from the tips list.
    val (icon, title, body) = when (current) {
        0 -> Triple(
            Icons.Outlined.Explore,
            "Добро пожаловать",
            "Городской пульс — карта и лента новостей вашего города: дороги, погода, транспорт. Всё собрано в одном месте, спокойно и по делу."
        )
        1 -> Triple(
            Icons.Default.MyLocation,
            "Ваш город",
            "Покажем карту и новости того города, где вы сейчас. Можно определить по геолокации или выбрать из списка."
        )
        else -> tips[current - 2]
    }

    // The dialog is composed before the Surface, but as a dialog it appears above the whole
    // screen.
    if (showCityPicker) {
        CityPickerDialog(
            model.citiesOrdered(),
            selectedSlug,
            pinnedCities,
            { slug ->
                model.selectCity(slug)
                // The name is looked up in the city list captured at this recomposition, and the
                // slug itself is shown if no city matches.
                val name = cities.find { it.slug == slug }?.name ?: slug
                model.reportOnboardCityDone(name)
            },
            { slug -> model.togglePinCity(slug) },
            { showCityPicker = false },
            dark
        )
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(panel)
                    .padding(start = 10.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The counter is one-based, so the clamped value from 0 to 4 is shown as "1 из 5"
                // to "5 из 5".
                Text(
                    "Шаг ${current + 1} из 5",
                    color = mist,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                    maxLines = 1
                )
                // Closing calls the caller's skip action; this component does not change the step
                // or hide itself.
                IconButton(onClick = onSkip, modifier = Modifier.size(44.dp)) {
                    Icon(Icons.Default.Close, "Закрыть", tint = textColor, modifier = Modifier.size(20.dp))
                }
            }

            // The weight gives the card all the height left between the header and the footer, and
            // the card is centered within that space.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(panel, RoundedCornerShape(3.dp))
                        .border(1.dp, line, RoundedCornerShape(3.dp))
                        .padding(14.dp)
                ) {
                    Icon(icon, null, tint = textColor, modifier = Modifier.size(28.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = textColor)
                    Spacer(Modifier.height(6.dp))
                    Text(body, fontSize = 13.sp, lineHeight = 20.sp, color = textColor)
                    // The city controls and the status line appear only on the city step.
                    if (current == 1) {
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The button is disabled while locating so that another permission
                            // check or location request cannot start before the current one
                            // finishes.
                            Button(
                                onClick = requestLocate,
                                enabled = locateState != OnboardCityLocateState.Locating
                            ) {
                                Text("Моё местоположение")
                            }
                            OutlinedButton(onClick = { showCityPicker = true }) {
                                Text("Из списка")
                            }
                        }
                        // Any state not listed here maps to null, and then the status line is left
                        // out entirely.
                        val statusText = when (val state = locateState) {
                            OnboardCityLocateState.Locating -> "Определяем город…"
                            is OnboardCityLocateState.Error -> state.message
                            is OnboardCityLocateState.Done -> "Выбран: ${state.cityName}"
                            else -> null
                        }
                        if (statusText != null) {
                            Spacer(Modifier.height(6.dp))
                            Text(statusText, color = mist, fontSize = 11.sp)
                        }
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.End
            ) {
                // The label changes to "Готово" on the last step, but the same onNext callback
                // runs either way, so the caller decides what finishing means.
                Button(onClick = onNext) {
                    Text(if (current >= 4) "Готово" else "Далее", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Reads the picker's visibility flag from the given state holder.
 */
private fun OnboardingOverlayShowPicker(state: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    state.value

/**
 * Sets the picker's visibility flag in the given state holder, which recomposes any reader of that
 * state.
 */
private fun OnboardingOverlaySetPicker(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}
