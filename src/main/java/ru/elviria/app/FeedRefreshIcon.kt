/*
 * Draws the feed's refresh icon at 18 dp in the mist colour. It only renders the glyph, and the
 * caller handles any click.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FeedRefreshIcon(mist: androidx.compose.ui.graphics.Color) {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "Обновить ленту",
        modifier = Modifier.size(18.dp),
        tint = mist
    )
}
