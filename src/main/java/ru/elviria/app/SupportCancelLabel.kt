/*
 * Cancel label in the given colour, callable only inside a RowScope such as a button row.
 */
package ru.elviria.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun androidx.compose.foundation.layout.RowScope.supportCancelLabel(mist: Color) {
    Text("Отмена", color = mist)
}
