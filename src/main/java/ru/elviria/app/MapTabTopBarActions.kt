/*
 * Draws a row of three compact icon buttons whose actions act on state owned by the caller.
 * Refresh calls the model, the filter button flips filtersOpen, and the overflow button only opens
 * a dropdown tracked by overflowOpen. The dropdown's items come from MapTabOverflowMenu, which
 * gets the same mutable flags and so can change them itself.
 */
package ru.elviria.app

import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Top bar actions: refresh, filters toggle and overflow menu. */
@Composable
internal fun MapTabTopBarActions(
    model: RadarModel,
    mist: Color,
    filtersOpen: MutableState<Boolean>,
    line: Color,
    panel: Color,
    overflowOpen: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
    onOpenProfile: () -> Unit,
    dark: State<Boolean>,
    onOpenSupport: () -> Unit,
    ink: Color,
    cityInfoOpen: MutableState<Boolean>,
) {
    // Zero spacing keeps the three 36 dp buttons flush against each other.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(0.dp)) {
        IconButton(onClick = { model.refresh() }, modifier = Modifier.size(36.dp)) { FeedRefreshIcon(mist) }
        // Each tap inverts the flag, so a second press closes the filters; the icon also reads
        // filtersOpen.
        IconButton(
            onClick = { filtersOpen.value = !filtersOpen.value },
            modifier = Modifier.size(36.dp),
        ) { FeedFilterIcon(filtersOpen, mist) }
        // The Box holds the button and the menu together so the dropdown is placed from the
        // overflow button's position.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { overflowOpen.value = true },
                modifier = Modifier.size(36.dp),
            ) { MapTabMoreIcon(mist) }
            // The button only ever sets true; closing happens through dismissal (an outside tap or
            // back) or through the menu content.
            DropdownMenu(
                expanded = overflowOpen.value,
                onDismissRequest = { overflowOpen.value = false },
                shape = RoundedCornerShape(16.dp),
                containerColor = panel,
                border = BorderStroke(1.dp, line),
            ) {
                MapTabOverflowMenu(
                    onOpenSettings = onOpenSettings,
                    onOpenProfile = onOpenProfile,
                    model = model,
                    dark = dark,
                    onOpenSupport = onOpenSupport,
                    ink = ink,
                    overflowOpen = overflowOpen,
                    cityInfoOpen = cityInfoOpen,
                )
            }
        }
    }
}

@Composable
private fun MapTabMoreIcon(mist: Color) {
    Icon(Icons.Default.MoreVert, contentDescription = "Ещё", modifier = Modifier.size(18.dp), tint = mist)
}
