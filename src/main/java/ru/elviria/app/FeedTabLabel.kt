/*
 * Renders one feed tab title in Gold when active and mist otherwise, padded so the text has space
 * as a tab.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FeedTabLabel(
    active: Boolean,
    label: String,
    mist: androidx.compose.ui.graphics.Color,
) {
    Text(
        text = label,
        color = if (active) Gold else mist,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
    )
}
