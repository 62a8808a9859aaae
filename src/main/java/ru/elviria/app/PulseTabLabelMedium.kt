/*
 * Draws a compact chip label in the medium label style with 10 by 5 dp padding, coloured Gold when
 * active and mist otherwise. It renders only text, and the caller supplies the label and the
 * active flag.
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
 * Подпись компактного чипа: активный выделяется цветом [Gold].
 */
@Composable
internal fun PulseTabLabelMedium(active: Boolean, mist: Color, label: String) {
    Text(
        label,
        color = if (active) Gold else mist,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
    )
}
