/*
 * Builds the text and small visuals for event cards. eventsForDistrict picks the events for one
 * district. eventMetaParts turns an event into short labels, and EventBadges shows those labels as
 * tinted pills in a wrapping row, with an optional "новое" pill first. PlaceMapGlyph draws a map
 * marker in a colour given as a hex string.
 */
package ru.elviria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal val Gold = Color(0xFFC4A035)

/**
 * Keeps only district-scoped events with this id, so city-wide events never appear, and orders
 * them newest first by happenedAt.
 */
internal fun eventsForDistrict(events: List<EventItem>, districtId: Int): List<EventItem> =
    events.filter { it.locationType == "district" && it.districtId == districtId }.sortedByDescending { it.happenedAt }

private fun eventMetaParts(
    event: EventItem,
    includeExpiry: Boolean = true,
    shortRoutes: Boolean = false,
    cityName: String = "",
): List<String> {
    // City-wide events read "Весь город". A district name is shown unless it is blank or matches
    // cityName ignoring case, so a district named like the city is not printed twice.
    val place = when {
        event.locationType == "city" -> "Весь город"
        !event.districtName.isNullOrBlank() && !event.districtName.equals(cityName, ignoreCase = true) -> event.districtName
        else -> null
    }
    // An empty route list gives no label. Routes [1, 2, 3, 4] give "маршруты 1, 2, 3", or "марш.
    // 1, 2" when shortRoutes is set.
    val routes = event.affectedRoutes.takeIf { it.isNotEmpty() }?.let { routeList ->
        val prefix = if (shortRoutes) "марш." else "маршруты"
        "$prefix ${routeList.take(if (shortRoutes) 2 else 3).joinToString()}"
    }
    // Labels keep a fixed order: time, expiry, map flag, place, routes. Blank time or expiry text
    // and absent parts are dropped.
    return listOfNotNull(
        formatTime(event.happenedAt).takeIf { it.isNotBlank() },
        if (includeExpiry) expiresLabel(event.expiresAt).takeIf { it.isNotBlank() } else null,
        if (event.onMap()) "На карте" else null,
        place,
        routes,
    )
}

@Composable
private fun Badge(text: String, color: Color, background: Color) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(background)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = color,
        style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
    )
}

@Composable
internal fun FreshBadge(dark: Boolean) {
    val color = if (dark) Color(0xFFF3E6C4) else Color(0xFF5C4816)
    val background = if (dark) Color(0xFF3A3424) else Color(0xFFF6E7C0)
    // The 999.dp corner radius is larger than the pill's height, which makes both ends fully
    // round.
    Text(
        "новое",
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(background)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun EventBadges(
    item: EventItem,
    fresh: Boolean,
    dark: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    includeExpiry: Boolean = true,
) {
    // FlowRow moves badges that do not fit onto the next line.
    androidx.compose.foundation.layout.FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
    ) {
        if (fresh) FreshBadge(dark)
        // Each badge uses the caller's colour for its text and the same colour at 14% opacity as
        // its fill.
        eventMetaParts(item, includeExpiry = includeExpiry).forEach { part ->
            Badge(part, color, color.copy(alpha = 0.14f))
        }
    }
}

@Composable
internal fun PlaceMapGlyph(modifier: Modifier = Modifier, colorHex: String = "#C4A035") {
    // Falls back to Gold when the hex colour can't be parsed
    val color = runCatching { Color(android.graphics.Color.parseColor(colorHex)) }.getOrDefault(Gold)
    Box(modifier.size(44.dp), contentAlignment = Alignment.Center) {
        androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
            // The halo's radius scales with the canvas (0.38 of its shorter side). The centre dot
            // and its white ring use fixed pixel sizes.
            val radius = size.minDimension * 0.38f
            drawCircle(color.copy(alpha = 0.16f), radius = radius, center = center)
            drawCircle(color, radius = 6f, center = center)
            drawCircle(Color.White, radius = 6f, center = center, style = Stroke(width = 2.5f))
        }
    }
}
