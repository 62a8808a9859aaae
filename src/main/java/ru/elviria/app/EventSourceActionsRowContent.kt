/*
 * Shows the primary link's label in Gold, falling back to networkLabel(primary) when the label is
 * blank or whitespace-only.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EventSourceActionsRowContent(
    private val primary: LinkItem
) {

    @Composable
    fun RowScope.Content() {
        Text(
                    if (primary.label.isBlank()) networkLabel(primary) else primary.label,
        color = Gold
        )
    }
}
