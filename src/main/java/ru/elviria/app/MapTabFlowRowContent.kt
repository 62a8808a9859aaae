/*
 * Renders the map tab's filter pills and layer toggles into a FlowRow, reading current selections
 * from Compose State holders and routing each tap to a RadarModel setter. The toggles negate the
 * state value read at tap time, so what is shown and the value sent come from the same holder.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class MapTabFlowRowContent(
    private val model: RadarModel,
    private val chip: State<String>,
    private val showBus: State<Boolean>,
    private val showAreas: State<Boolean>,
    private val sortNear: State<Boolean>,
    private val hideViewed: State<Boolean>,
    private val markAllReadConfirm: MutableState<Boolean>,
    private val dark: State<Boolean>,
    private val askNearby: () -> Unit,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Content(flowRow: FlowRowScope) {
        // Only the keys reach model.setChip; labels are display text. If chip holds a value not in
        // this list, no pill appears active.
        val filters = listOf("all" to "Всё", "power" to "Свет", "water" to "Вода", "road" to "Дороги", "dtp" to "ДТП", "incident" to "Инциденты", "other" to "Ещё")
        for ((key, label) in filters) {
            val isActive = chip.value == key
            FilterPill(label, isActive, dark.value) { model.setChip(key) }
        }
        LayerToggle(showBus.value, Icons.Filled.DirectionsBus, "Автобусы", dark.value) { model.setShowBus(!showBus.value) }
        LayerToggle(showAreas.value, Icons.Outlined.Layers, "Районы", dark.value) { model.setShowAreas(!showAreas.value) }
        // Turning "nearby" on goes through askNearby (location request); turning it off is direct.
        LayerToggle(sortNear.value, Icons.Filled.NearMe, "Рядом", dark.value) { if (sortNear.value) model.setSortNear(false) else askNearby() }
        // The toggle is always drawn inactive. Tapping does not mark anything itself; it only sets
        // markAllReadConfirm to true.
        LayerToggle(false, Icons.Filled.Check, "Всё прочитано", dark.value) {
            markAllReadConfirm.value = true
        }
        LayerToggle(hideViewed.value, Icons.Filled.Close, "Скрыть просмотренные", dark.value) { model.setHideViewed(!hideViewed.value) }
    }
}
