/*
 * Draws the bottom navigation row with three items (pulse, map and notifications) and reports a
 * tap only as its index through onSelect. The caller decides which index stays selected.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * selected is compared only with 0, 1 and 2, so any other value, such as -1, leaves every item
 * unhighlighted.
 */
internal class RadarBottomBarContent(
    private val selected: Int,
    private val mist: Color,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BottomNavItem("Пульс", Icons.Default.Favorite, selected == 0, mist, { onSelect(0) }, prominent = false, modifier = Modifier.weight(1f))
            // The map item is marked center and weighted 1.5 against 1 for each neighbour, so it
            // gets 1.5 of 3.5 shares, about 43% of the row width, and the other two about 29%
            // each.
            BottomNavItem("Карта", Icons.Default.Map, selected == 1, mist, { onSelect(1) }, prominent = true, modifier = Modifier.weight(1.5f))
            BottomNavItem("Уведомления", Icons.Default.Notifications, selected == 2, mist, { onSelect(2) }, prominent = false, modifier = Modifier.weight(1f))
        }
    }
}
