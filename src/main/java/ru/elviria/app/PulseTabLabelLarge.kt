/*
 * Draws a chip label in the large label style with 12 by 7 dp padding, coloured Gold when active
 * and mist otherwise. It only renders text and has no click handling of its own.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Подпись чипа: активный выделяется цветом [Gold].
 */
@Composable
internal fun PulseTabLabelLarge(active: Boolean, mist: Color, label: String) {
    Text(
        label,
        color = if (active) Gold else mist,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
    )
}
