/*
 * Renders small Compose pieces of the app's screens: a links block, a list scrollbar, an expiry
 * label and an event card. Each takes a dark flag and picks colors from the shared palette at the
 * top of the file. The scrollbar turns the list's layout info into a thumb size and offset, both
 * fractions from 0 to 1, and passes them to its drawing content. The label turns an ISO-8601
 * timestamp into a rough time left.
 */
package ru.elviria.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Shared colors; the light and dark variants are chosen by each composable from its dark flag.
 */
val Ink = Color(0xFF12161B)
val LineLight = Color(0x331A1F24)
val LineDark = Color(0x33FFFFFF)
val Gold = Color(0xFFC4A035)
val MistLight = Color(0xFF5A6168)
val MistDark = Color(0xFF9AA7B5)


@Composable
fun AboutLinks(dark: Boolean) {
    val muted = if (dark) MistDark else MistLight
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "О проекте",
            color = muted,
            style = MaterialTheme.typography.labelLarge,
        )
        // Keyed on uriHandler and context, so the lambda is rebuilt only when one of them changes.
        // It tries the Compose URI handler first, falls back to a plain ACTION_VIEW intent, and
        // drops a second failure so a tap never crashes.
        val openSite = remember(uriHandler, context) {
            {
                val url = "https://projecthome.example"
                runCatching { uriHandler.openUri(url) }
                    .onFailure {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                // Makes the lambda return Unit rather than a Result, so it fits clickable's
                // onClick type.
                Unit
            }
        }
        Text(
            "Сайт · projecthome.example",
            color = Gold,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.clickable(onClick = openSite),
        )
        // Same two-step opening as the site link above.
        val openTelegram = remember(uriHandler, context) {
            {
                val url = "https://t.me/projecthome"
                runCatching { uriHandler.openUri(url) }
                    .onFailure {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                Unit
            }
        }
        Text(
            "Telegram · @projecthome",
            color = Gold,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.clickable(onClick = openTelegram),
        )
    }
}

/**
 * Полоска прокрутки списка: размер и положение ползунка оцениваются по средней высоте
 * видимых элементов; не показывается, если содержимое почти умещается в окно.
 */
@Composable
private fun PulseScrollBar(
    state: LazyListState,
    rail: Color,
    muted: Color,
    modifier: Modifier = Modifier,
) {
    // derivedStateOf reads layoutInfo on every scroll but triggers recomposition only when the
    // computed pair changes; null means no bar.
    val geometry by remember(state) {
        derivedStateOf {
            val layout = state.layoutInfo
            val visible = layout.visibleItemsInfo
            // With no visible items, or one item in total, there is nothing to scroll.
            if (visible.isEmpty() || layout.totalItemsCount <= 1) return@derivedStateOf null
            val viewportPx = (layout.viewportEndOffset - layout.viewportStartOffset)
                .toFloat()
                .coerceAtLeast(1f)
            val averageItemPx = visible
                .map { it.size }
                .average()
                .toFloat()
                .coerceAtLeast(1f)
            val totalContentPx = averageItemPx * layout.totalItemsCount
            // 5% slack: the bar stays hidden when the estimated content is only slightly taller
            // than the viewport.
            if (totalContentPx <= viewportPx * 1.05f) return@derivedStateOf null

            val first = visible.first()
            // Example: average 200px, viewport 1000px, 50 items gives 10000px total; first visible
            // index 10 with offset -50 gives 2050px scrolled, max 9000px, so rawTop is about 0.23.
            val scrolledPx = (first.index * averageItemPx - first.offset).coerceAtLeast(0f)
            val maxScrolledPx = (totalContentPx - viewportPx).coerceAtLeast(1f)
            // The thumb is never shorter than 12% of the track; in the example 0.1 becomes 0.12.
            val sizePermille = (viewportPx / totalContentPx).coerceIn(0.12f, 1f)
            val rawTop = (scrolledPx / maxScrolledPx).coerceIn(0f, 1f)
            // Scaling by the free track length keeps the thumb's end inside the track: 0.23 × 0.88
            // ≈ 0.2.
            val topPermille = rawTop * (1f - sizePermille)
            sizePermille to topPermille
        }
    }
    // Returning early draws nothing while the geometry is null.
    val bar = geometry ?: return

    BoxWithConstraints(modifier.width(10.dp)) {
        pulseScrollBarContent(
            rail = rail,
            sizePermille = bar.first,
            topPermille = bar.second,
            muted = muted,
        )
    }
}

/** Оставшееся до expiresAt время; пустая строка, если дата пуста или не разбирается. */
private fun expiresLabel(expiresAt: String): String {
    if (expiresAt.isBlank()) return ""
    return try {
        // Needs an offset date-time such as 2024-01-01T10:00:00+03:00; any parse error falls into
        // the catch and gives an empty label.
        val expires = OffsetDateTime.parse(expiresAt).toInstant().epochSecond
        val diff = expires - Instant.now().epochSecond
        // Integer division truncates: 7200s gives 2 hours, 90000s gives 1 day.
        when {
            diff <= 0L -> "истекло"
            diff < 3600L -> "ещё <1 ч"
            diff < 86_400L -> "ещё ${diff / 3600} ч"
            else -> "ещё ${diff / 86_400} дн"
        }
    } catch (e: Exception) {
        ""
    }
}

@Composable
fun EventRow(item: EventItem, model: RadarModel, expired: Boolean, dark: Boolean, onClick: () -> Unit) {
    val muted = if (dark) MistDark else MistLight
    val primary = if (dark) Color(0xFFE8EDF2) else Ink
    val radius = RoundedCornerShape(14.dp)
    val container = Color(if (dark) 0xFF1C242D else 0xFFF7F3EA)
    val border = BorderStroke(1.dp, if (dark) LineDark else LineLight)
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = radius,
        color = container,
        border = border,
    ) {
        // The Surface above already makes the whole card respond to onClick; the content gets the
        // resolved muted and primary colors.
        eventRowContent(
            item = item,
            model = model,
            expired = expired,
            dark = dark,
            muted = muted,
            primary = primary,
            onClick = onClick,
        )
    }
}
