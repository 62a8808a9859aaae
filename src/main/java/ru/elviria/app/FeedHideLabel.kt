/*
 * Renders the fixed hide label in mist with the labelMedium style. The RowScope receiver means it
 * can only be called inside a Row.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.FeedHideLabel(mist: androidx.compose.ui.graphics.Color) {
    Text("Скрыть", color = mist, style = MaterialTheme.typography.labelMedium)
}
