/*
 * Renders a rounded, bordered panel that shows more archived events when tapped, by raising a
 * visible count shared with the caller.
 */
package ru.elviria.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * archiveVisible is owned by the caller; this item only writes to it, and never sets it above
 * sortedAll.size.
 */
class ArchiveLoadMoreItem(
    private val line: Color,
    private val sortedAll: List<EventItem>,
    private val panel: Color,
    private val archiveVisible: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Example: with 30 events and 24 visible, a tap gives 36, which is coerced to 30, so later
        // taps leave it at 30.
        Surface(
            // Reveals 12 more archived events, capped at the list size
            onClick = { archiveVisible.intValue = (archiveVisible.intValue + 12).coerceAtMost(sortedAll.size) },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            shape = RoundedCornerShape(14.dp),
            color = panel,
            border = BorderStroke(1.dp, line),
        ) {
            // The label shows how many remain: with 30 sorted items and 12 visible it reads
            // 18; after one tap 24 are visible and 6 remain.
            Text("Показать ещё (${sortedAll.size - archiveVisible.intValue})", Modifier.padding(horizontal = 12.dp, vertical = 10.dp), color = Gold, style = MaterialTheme.typography.labelLarge)
        }
    }
}
