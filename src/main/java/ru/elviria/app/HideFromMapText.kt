/*
 * Renders a fixed Russian label inside a row, colored by the caller.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * As a RowScope extension, it can only be called within Row content.
 */
@Composable
fun RowScope.HideFromMapText(mist: Color) {
    Text("Скрыть с карты", color = mist)
}
