/*
 * Compose building blocks for a themed panel look: two alert dialogs (weather alerts and a city's
 * sources) and two pill-shaped selectors (a filter pill and a route chip). Each composable takes a
 * `dark` flag and picks from paired light/dark colours in the file-level palette, so the caller
 * decides the theme once and passes it down. The dialogs only render the lists they are given and
 * report taps and dismissal through callbacks. The one action taken directly is in the city
 * dialog, which opens a source link by starting an activity.
 */
package ru.elviria.app

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri

/**
 * Shared palette in ARGB hex, where the leading byte is alpha: the panel colours are nearly opaque
 * and the line colours are faint translucent strokes, so borders blend with whatever sits behind
 * them.
 */
private val Ink = Color(0xFF12161B)
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
private val LineLight = Color(0x331A1F24)
private val LineDark = Color(0x33FFFFFF)
private val Gold = Color(0xFFC4A035)
private val MistLight = Color(0xFF5A6168)
private val MistDark = Color(0xFF9AA7B5)

/**
 * Shows a scrollable list of event cards. Tapping a card only calls onEventClick; the dialog stays
 * open until the caller hides it in response to onEventClick or onDismiss.
 */
@Composable
private fun WeatherAlertsDialog(
    title: String,
    info: WeatherInfo?,
    events: List<EventItem>,
    dark: Boolean,
    onEventClick: (EventItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each themed value is chosen once per composition from the light/dark pair; dark-mode body
    // text is a literal light grey rather than a palette entry.
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val inkText = if (dark) Color(0xFFE8EDF2) else Ink
    // Both the confirm button and an outside tap route to onDismiss. The body column is capped at
    // 380dp and made scrollable, so a long event list scrolls inside the dialog instead of growing
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text(title, color = inkText) },
        shape = RoundedCornerShape(20.dp),
        containerColor = panel,
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // An empty list shows a placeholder line, so the dialog never opens with a blank
                // body.
                if (events.isEmpty()) {
                    Text(
                        "Предупреждения от человечков появятся позже.",
                        color = mist,
                        fontSize = 12.sp,
                    )
                } else {
                    // Card tint comes from an exact, case-sensitive string match on severity:
                    // "CRITICAL" and "WARNING" get dark tints, and anything else, such as
                    // "critical" or "INFO", stays transparent with only the border showing.
                    events.forEach { event ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .clickable { onEventClick(event) },
                            color = when (event.severity) {
                                "CRITICAL" -> Color(0xFF2B140E)
                                "WARNING" -> Color(0xFF282010)
                                else -> Color.Transparent
                            },
                            border = BorderStroke(1.dp, line),
                        ) {
                            Column(
                                modifier = Modifier.padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(event.title, color = inkText, fontWeight = FontWeight.SemiBold)
                                // A description that is empty or only whitespace is left out
                                // entirely, so the card shows just its title.
                                if (event.description.isNotBlank()) {
                                    Text(event.description, color = mist, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Lists a city's sources, each in a bordered row with its name, one-line status and a link that
 * opens the source URL.
 */
@Composable
private fun CityInfoDialog(
    name: String,
    subtitle: String,
    cities: List<CitySourceItem>,
    dark: Boolean,
    onDismiss: () -> Unit,
) {
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val inkText = if (dark) Color(0xFFE8EDF2) else Ink
    // The context is read here during composition because the clickable lambda below is not
    // composable and cannot read LocalContext itself.
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Column { Text(name, color = inkText); Text(subtitle, color = mist, fontSize = 11.sp) } },
        shape = RoundedCornerShape(20.dp),
        containerColor = panel,
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Источники этого города:", color = mist, fontSize = 11.sp)
                // With no sources the dialog still shows the heading and a placeholder line
                // instead of an empty list.
                if (cities.isEmpty()) {
                    Text("Для этого региона источников пока нет.", color = mist, fontSize = 12.sp)
                } else {
                    cities.forEach { city ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp)),
                            color = Color.Transparent,
                            border = BorderStroke(1.dp, line),
                        ) {
                            Row(
                                modifier = Modifier.padding(10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Giving the text column weight 1 lets it take the remaining
                                // width, so the link label keeps its space on the right. Status is
                                // cut to one line so long statuses do not stretch the row.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(city.name, color = inkText, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                                    Text(city.status, color = mist, fontSize = 11.sp, maxLines = 1)
                                }
                                Text(
                                    "Перейти",
                                    color = Gold,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.clickable {
                                        // Hands the URL to whichever app handles a view action for
                                        // it; the dialog itself does not close.
                                        ctx.startActivity(
                                            Intent(Intent.ACTION_VIEW, city.url.toUri()),
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * A 999dp corner radius is larger than half of any realistic height, so the surface is drawn as a
 * full stadium pill.
 */
@Composable
internal fun FilterPill(label: String, selected: Boolean, dark: Boolean, onClick: () -> Unit) {
    val panel = if (dark) DarkPanel else PaperPanel
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(999.dp),
        color = if (selected) Gold else panel,
        border = BorderStroke(
            1.dp,
            when {
                // Selection is checked before theme, so a selected pill gets a gold border in both
                // themes. Its label also switches to dark ink to stay readable on the gold fill.
                selected -> Gold
                dark -> LineDark
                else -> LineLight
            },
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = if (selected) Ink else if (dark) MistDark else MistLight, fontSize = 12.sp)
        }
    }
}

/**
 * A route chip: a coloured dot plus label, where the dot and selected border use the route's own
 * colour.
 */
@Composable
internal fun BusChip(
    label: String,
    colorHex: String,
    selected: Boolean,
    dark: Boolean,
    onClick: () -> Unit,
) {
    val inkText = if (dark) Color(0xFFE8EDF2) else Ink
    val softText = if (dark) MistDark else MistLight
    val panel = if (dark) DarkPanel else PaperPanel
    // Fall back to the accent colour when the route colour is not a valid colour string
    val dotColor = try {
        // For example "#1E88E5" parses to that blue, while "1E88E5" without the hash throws and
        // the chip falls back to gold. The parse runs again on every recomposition.
        Color(android.graphics.Color.parseColor(colorHex))
    } catch (_: IllegalArgumentException) {
        Gold
    }
    // Unselected chips are transparent with a faint theme border. Selecting one adds the panel
    // fill and swaps the border to the route colour.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(999.dp),
        color = if (selected) panel else Color.Transparent,
        border = BorderStroke(
            1.dp,
            when {
                selected -> dotColor
                dark -> LineDark
                else -> LineLight
            },
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // drawCircle with no radius uses half the smaller side, centred, so this draws a 10dp
            // dot filling the canvas.
            Canvas(modifier = Modifier.size(10.dp)) {
                drawCircle(color = dotColor)
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Label weight stays semi-bold either way; only its colour tells selected from
            // unselected.
            Text(
                label,
                color = if (selected) inkText else softText,
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.sp,
            )
        }
    }
}
