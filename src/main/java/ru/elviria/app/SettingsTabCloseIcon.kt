/*
 * Supplies a close icon as a composable function object, tinted with the caller's mist colour and
 * given a content description for accessibility.
 */
package ru.elviria.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class SettingsTabCloseIcon(private val mist: Color) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = mist)
    }
}
