/*
 * Draws the category chip's text in the medium label style with 10 by 5 dp padding. The label text
 * comes in separately, and the filter state is read only to choose the colour.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Подпись чипа категории; выделена, когда фильтр категории задан.
 */
@Composable
internal fun PulseTabCategoryChip(
    mist: Color,
    categoryChipLabel: String,
    categoryFilter: MutableState<String?>,
) {
    // Any non-null category counts as a set filter, and null gives mist. Reading the state during
    // composition makes the chip recolour when the filter changes.
    val filtered = categoryFilter.value != null
    Text(
        categoryChipLabel,
        color = if (filtered) Gold else mist,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
    )
}
