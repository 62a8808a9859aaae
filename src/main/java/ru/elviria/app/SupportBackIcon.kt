/*
 * Draws the back-arrow icon in the given colour, with a Russian content description for
 * accessibility services.
 */
package ru.elviria.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun supportBackIcon(ink: Color) {
    Icon(Icons.Default.ArrowBack, "К списку", tint = ink)
}
