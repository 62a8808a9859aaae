/*
 * Lays out one event as a compact column: badges, a title of at most two lines, a video source
 * note, then metadata with the source shown. Rows are spaced 2.dp apart inside 8.dp padding.
 * onClick goes only to EventMetaText, not to the whole column.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class EventRowContent(
    private val event: EventItem,
    private val fresh: Boolean,
    private val dark: Boolean,
    private val mist: Color,
    private val ink: Color,
    private val model: RadarModel,
    private val onClick: () -> Unit,
) {

    @Composable
    fun Content() {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // Категория — строкой, не плашкой
            EventBadges(event, fresh, dark, mist, showCategoryAsBadge = false)
            // Titles longer than two lines are cut with an ellipsis, so rows keep a bounded
            // height.
            Text(event.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall, color = ink)
            VideoSourceNote(event, model, dark)
            EventMetaText(event, MaterialTheme.typography.bodySmall, mist, maxLines = 1, onMapClick = onClick)
    }
    }
}
