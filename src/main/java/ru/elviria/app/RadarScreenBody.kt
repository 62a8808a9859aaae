/*
 * Lays out the radar screen as a full-size map with animated overlays stacked on top for tab 0,
 * tab 2, settings and support. The caller owns the tab index and the open flags. This body reads
 * them to decide what is visible and writes them from callbacks: the map opens the screens and
 * each screen's back action closes it. Children drawn later in the Box cover earlier ones, so
 * support sits over settings, which sits over the tab overlays and the map.
 */
package ru.elviria.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun RadarScreenBody(
    padding: PaddingValues,
    model: RadarModel,
    tab: MutableIntState,
    settingsOpen: MutableState<Boolean>,
    supportOpen: MutableState<Boolean>,
    profileOpen: MutableState<Boolean>,
) {
    // Only the bottom inset is applied, so the map and overlays still reach the top edge of the
    // screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = padding.calculateBottomPadding()),
        contentAlignment = Alignment.TopStart,
    ) {
        // The map takes input only on tab 1 with neither settings nor support open; for example,
        // tab 1 with settings open gives false, and profileOpen has no effect here.
        val mapInteractive = tab.intValue == 1 &&
            !settingsOpen.value &&
            !supportOpen.value

        // The map is always composed beneath the overlays, so it stays in composition while tabs
        // switch.
        MapTab(
            model,
            Modifier.fillMaxSize(),
            interactive = mapInteractive,
            onOpenSettings = { settingsOpen.value = true },
            onOpenProfile = { profileOpen.value = true },
            onOpenSupport = { supportOpen.value = true },
        )

        // Вкладка 0 поверх карты
        AnimatedVisibility(
            visible = tab.intValue == 0,
            enter = overlayEnter(),
            exit = overlayExit(),
        ) {
            RadarScreenAnimatedPulseLambda(model, tab)(this)
        }

        // Вкладка 2 поверх карты
        AnimatedVisibility(
            visible = tab.intValue == 2,
            enter = overlayEnter(),
            exit = overlayExit(),
        ) {
            RadarScreenAnimatedPlacesLambda(model)(this)
        }

        // Настройки
        AnimatedVisibility(
            visible = settingsOpen.value,
            enter = overlayEnter(),
            exit = overlayExit(),
        ) {
            // The opaque background keeps the map and tab overlays from showing through the
            // settings screen.
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                SettingsTab(
                    model,
                    Modifier.fillMaxSize(),
                    onBack = { settingsOpen.value = false },
                )
            }
        }

        // Поддержка
        AnimatedVisibility(
            visible = supportOpen.value,
            enter = overlayEnter(),
            exit = overlayExit(),
        ) {
            // Same opaque backing as settings, and this screen is drawn above settings if both
            // flags are true.
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                SupportHub(
                    model = model,
                    onBack = { supportOpen.value = false },
                )
            }
        }
    }
}
