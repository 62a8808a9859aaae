/*
 * Connects the bottom bar to shared screen state by deriving the highlighted index from the
 * settings flag and the current tab. A tap both closes settings and switches to the tapped tab.
 */
package ru.elviria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class RadarScreenBottomBarLambda(
    private val settingsOpen: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val dark: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // No tab is highlighted while the settings are open
        RadarBottomBar(if (settingsOpen.value) -1 else tab.intValue, { settingsOpen.value = false; tab.intValue = it }, dark.value)
    }
}
