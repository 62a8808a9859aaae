/*
 * Draws the fixed "На карте" chip text in the medium label style with 10 by 5 dp padding, coloured
 * from the on-map-only flag.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Подпись чипа «На карте»; выделена, когда фильтр включён.
 */
@Composable
internal fun PulseTabMapChip(mist: Color, onMapOnly: MutableState<Boolean>) {
    // Reading the state's value here subscribes this composable, so switching the flag elsewhere
    // recolours the chip between Gold and mist.
    val active = onMapOnly.value
    Text(
        "На карте",
        color = if (active) Gold else mist,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
    )
}
