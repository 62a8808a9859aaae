/*
 * Draws the feed's filter icon at 18 dp. It is tinted Gold while feedFilterOpen is true and mist
 * otherwise, so it shows whether that flag is set.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FeedFilterIcon(
    feedFilterOpen: MutableState<Boolean>,
    mist: androidx.compose.ui.graphics.Color,
) {
    Icon(
        Icons.Default.FilterList,
        contentDescription = "Фильтр ленты",
        modifier = Modifier.size(18.dp),
        tint = if (feedFilterOpen.value) Gold else mist
    )
}
