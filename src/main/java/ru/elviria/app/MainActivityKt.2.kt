/*
 * Home screen pieces for a city radar app: a theme-aware banner for hazard alerts, a helper that
 * turns ISO timestamps into relative-age text, a filter that sorts event notes into weather or not
 * by keywords, and the top-level screen. RadarScreen reads theme, scale and city name from
 * RadarModel's flows and passes them down through composition locals, so all descendant
 * composables are drawn at the chosen scale. SupportHub switches between the support home, chat
 * and FAQ screens using one remembered string.
 */
package ru.elviria.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.OffsetDateTime

/**
 * Border colour for an inactive banner in light theme; active banners use a fixed translucent
 * white instead.
 */
private val LineLight = Color(0x331A1F24)

private val LineDark = Color(0x33FFFFFF)

/**
 * Muted foreground for inactive banners in light theme; MistDark plays the same role in dark
 * theme.
 */
val MistLight = Color(0xFF5A6168)

val MistDark = Color(0xFF9AA7B5)

/**
 * RadarScreen supplies the model's current city name here, so any descendant can read it without
 * passing the model down.
 */
private val LocalCityName: ProvidableCompositionLocal<String> = compositionLocalOf { "" }

// Notes about planets, asteroids or orbits are never treated as weather.
private fun isWeatherCommunityNote(feed: EventItem): Boolean {
    // Expired notes are rejected before any text is checked.
    if (feed.expired) return false
    // Title and summary are joined and lowercased once, so every keyword check below is
    // case-insensitive.
    val combined = "${feed.title} ${feed.summary}".lowercase()
    val planetaryNeighborhood = combined.contains("планет") ||
        combined.contains("астероид") ||
        combined.contains("орбит")
    if (planetaryNeighborhood) return false
    // A note counts if its category starts with the weather prefix, its icon is "weather", or its
    // label mentions weather. It also counts if its label contains the given agency keyword and
    // the text mentions snow, frost, wind, ice or a blizzard.
    return feed.category.startsWith("city.weather") ||
        feed.icon == "weather" ||
        feed.categoryLabel.contains("погод", ignoreCase = true) ||
        (
            feed.categoryLabel.contains("мчс", ignoreCase = true) &&
                (combined.contains("снег") || combined.contains("мороз") || combined.contains("ветер") || combined.contains("голол") || combined.contains("метел"))
            )
}

fun hoursAgoLabel(iso: String): String {
    if (iso.isBlank()) return ""
    // Any parse failure, for example a string with no offset, returns an empty label rather than
    // throwing.
    return try {
        val start = OffsetDateTime.parse(iso).toInstant()
        // Elapsed seconds are clamped at zero, so a timestamp in the future reads as one minute
        // ago, not a negative age.
        val seconds = ((System.currentTimeMillis() - start.toEpochMilli()) / 1000).coerceAtLeast(0)
        when {
            // Under an hour shows minutes with a floor of one, so 90 s gives 1 minute. Under 48
            // hours (172800 s) shows whole hours, so 9000 s gives 2 hours. Past that it shows
            // days, so 180000 s gives 2 days.
            seconds < 3600 -> "${(seconds / 60).coerceAtLeast(1)} мин назад"
            seconds < 172800 -> "${seconds / 3600} ч назад"
            else -> "${seconds / 86400} дн. назад"
        }
    } catch (_: Exception) {
        ""
    }
}

@Composable
fun HazardAlertBanner(
    item: HazardAlertItem,
    isDark: Boolean,
    onClick: () -> Unit,
) {
    val isLive = item.active
    val isCity = item.scope == "city"
    // An inactive alert is always muted, whatever its scope; only a live alert is red, and
    // city-wide ones are brighter than nearby ones.
    val bg = when {
        !isLive -> if (isDark) Color(0x66222A33) else Color(0x66D7D0C4)
        isCity -> Color(0xE6B33A2B)
        else -> Color(0xCC8A3A28)
    }
    val fg = when {
        !isLive -> if (isDark) MistDark else MistLight
        else -> Color(0xFFFFF6F0)
    }
    // An inactive alert shows when it ended if that is known; otherwise it falls back to the start
    // time, even though it is no longer live.
    val timeLabel = when {
        !isLive && item.endedAt.isNotBlank() -> "снято ${formatTime(item.endedAt)}"
        item.startedAt.isNotBlank() -> "с ${formatTime(item.startedAt)}"
        else -> ""
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = bg,
        border = BorderStroke(
            1.dp,
            if (isLive) Color(0x55FFFFFF) else if (isDark) LineDark else LineLight,
        ),
    ) {
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 11.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_warning),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = fg,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The heading comes from the same active and scope flags as the colours, so
                    // text and colour always agree.
                    Text(
                        text = if (item.active) if (item.scope == "city") "ЧП В ГОРОДЕ" else "ОПАСНОСТЬ РЯДОМ" else "ЧП НЕДАВНО",
                        color = fg,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                    )
                    if (timeLabel.isNotBlank()) {
                        Text(
                            text = timeLabel,
                            color = fg.copy(alpha = 0.75f),
                            fontSize = 9.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                Text(
                    text = item.transcript.ifBlank { item.aiSummary }.take(120),
                    color = fg,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun RadarScreen(model: RadarModel = viewModel()) {
    val isDark by model.darkTheme.collectAsState()
    val appScale by model.uiScale.collectAsState()
    val baseDensity = LocalDensity.current
    val cityName by model.cityName.collectAsState()
    // The whole UI is scaled by the user's chosen factor.
    CompositionLocalProvider(
        LocalCityName provides cityName,
        LocalDensity provides Density(baseDensity.density * appScale, baseDensity.fontScale),
    ) {
        RadarScreenContent(isDark = isDark, model = model)
    }
}

@Composable
fun SupportHub(model: RadarModel, onBack: () -> Unit) {
    // The current sub-screen is kept as a string; any value other than "chat" or "faq" shows the
    // hub home.
    var hubScreen by remember { mutableStateOf("hub") }
    when (hubScreen) {
        "chat" -> {
            SupportChat(model) { hubScreen = "hub" }
        }
        "faq" -> {
            // The FAQ screen gets two exits, back to the hub and out of support altogether, while
            // chat can only return to the hub.
            SupportFaqScreen(model, { hubScreen = "hub" }, onBack)
        }
        else -> {
            SupportHubHome(model, onBack, { hubScreen = "chat" }, { hubScreen = "faq" })
        }
    }
}
