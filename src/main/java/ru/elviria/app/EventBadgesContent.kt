/*
 * Emits an event's badges into the caller's flow row in a fixed order: source mark, citizen badge,
 * fresh badge, media badges, then the category.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class EventBadgesContent(
    private val event: EventItem,
    private val mist: Color,
    private val fresh: Boolean,
    private val dark: Boolean,
    private val showCategoryAsBadge: Boolean,
) {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        SourceMark(event, mist)
        if (event.fromCitizen) Badge("От жителя", Leaf, Color(0x22163A20))
        if (fresh) FreshBadge(dark)
        // Медиа на карточке — бейджами с цветом.
        if (event.hasVideo) Badge("▶ видео", MediaBadgeFg, MediaBadgeBg)
        // A non-blank image string counts as a photo independently of hasVideo, so both media
        // badges can appear together.
        if (event.image.isNotBlank()) Badge("фото", MediaBadgeFg, MediaBadgeBg)
    // Категория: плашкой или строкой
        if (showCategoryAsBadge) Badge(event.categoryLabel, mist, Color(if (dark) 0x22FFFFFF else 0x14000000))
    else Text(event.categoryLabel, color = mist, style = MaterialTheme.typography.labelMedium)
    }
}
