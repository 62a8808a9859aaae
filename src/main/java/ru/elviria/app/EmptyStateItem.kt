/*
 * Shows a centred title and subtitle when a list is empty, choosing the wording from the current
 * section and from whether any filter is active.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Section, source, categoryFilter and onMapOnly are shared state that this item only reads;
 * searchQuery is a plain value passed in.
 */
class EmptyStateItem(
    private val ink: Color,
    private val searchQuery: String,
    private val mist: Color,
    private val section: MutableIntState,
    private val source: MutableIntState,
    private val categoryFilter: MutableState<String?>,
    private val onMapOnly: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Only section 0 gets the quiet title; every other section value is treated as the
            // archive.
            val title = if (section.intValue == 0) "Пока тихо" else "Архив пуст"
            Text(title, color = ink, style = MaterialTheme.typography.titleMedium)
            Text(when {
                // Any active filter wins over section, even on section 0: a non-empty query, a
                // source other than 0, a set category or on-map-only gives the no-results text.
                searchQuery.isNotEmpty() || source.intValue != 0 || categoryFilter.value != null || onMapOnly.value -> "Ничего не нашлось"
                section.intValue == 0 -> "Активных событий нет"
                else -> "Архив пуст"
            }, color = mist, style = MaterialTheme.typography.bodySmall)
        }
    }
}
