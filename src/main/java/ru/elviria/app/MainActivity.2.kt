/*
 * Renders the source links attached to an event and formats event timestamps for display.
 * openTargetsFor merges an event's own links with those of same-titled events in the pulse list.
 * EventSourceActions shows the first merged link as a button, opening it directly or via a
 * dropdown when there are several, plus a button that copies that first URL. networkLabel picks
 * the caption for each link, and formatTime turns ISO offset timestamps into Russian relative or
 * dated text.
 */
package ru.elviria.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private fun copyToClipboard(context: Context, label: String, text: String) {
    // Blank text changes neither the clipboard nor shows the confirmation toast.
    if (text.isBlank()) return
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
}

fun networkLabel(link: LinkItem): String {
    val network = link.network.lowercase(Locale.ROOT)
    val url = link.url.lowercase(Locale.ROOT)
    return when {
        "vk" in network || "vk.com" in url || "vk.ru" in url -> "ВК"
        "max" in network || "max.ru" in url -> "MAX"
        "telegram" in network || "tg" in network || "t.me" in url -> "Telegram"
        else -> link.label.ifBlank { "Источник" }
    }
}

// Links of the event plus those of other events with the same title, deduplicated by URL.
private fun openTargetsFor(event: EventItem, pulse: List<EventItem>): List<LinkItem> {
    // Titles are compared after trimming and lowercasing, so " Пожар " and "пожар" count as the
    // same event; the event itself is excluded by id.
    val title = event.title.trim().lowercase(Locale.ROOT)
    val related = pulse.asSequence()
        .filter { it.id != event.id && it.title.trim().lowercase(Locale.ROOT) == title }
        .flatMap { it.links.asSequence() }
    // The event's own links come first and distinctBy keeps the first occurrence, so the primary
    // link is the event's own first non-blank link whenever it has one.
    return (event.links.asSequence() + related)
        .filter { it.url.isNotBlank() }
        .distinctBy { it.url.trim().lowercase(Locale.ROOT) }
        .toList()
}

@Composable
private fun EventSourceActions(
    item: EventItem,
    pulse: List<EventItem>,
    accent: Color,
    model: RadarModel,
) {
    val context = LocalContext.current
    // Recomputed only when the item id, its links or the pulse list change, not on every
    // recomposition.
    val links = remember(item.id, item.links, pulse) { openTargetsFor(item, pulse) }
    val primary = links.firstOrNull()
    // With no usable link the composable emits nothing, so no source row or copy button appears.
    if (primary == null) return
    // Keyed by item.id so a menu left open does not carry over when this slot shows a different
    // event.
    var expanded by remember(item.id) { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // With a single link the tap opens it straight away under the "source_open" tag; with
            // more links it only opens the dropdown.
            TextButton(
                onClick = {
                    if (links.size <= 1) {
                        openEventLink(context, model, item.id, primary.url, "source_open")
                    } else {
                        expanded = true
                    }
                },
                contentPadding = PaddingValues(0.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SourceGlyph(
                        primary.network,
                        primary.url,
                        primary.label,
                        Modifier.padding(end = 6.dp),
                    )
                    Text(
                        networkLabel(primary),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                links.forEach { link ->
                    DropdownMenuItem(
                        text = { Text(networkLabel(link)) },
                        leadingIcon = {
                            SourceGlyph(link.network, link.url, link.label)
                        },
                        onClick = {
                            expanded = false
                            openEventLink(context, model, item.id, link.url, "source_open")
                        },
                    )
                }
            }
        }

        // Always copies the primary URL, even when the dropdown offers other links.
        IconButton(
            onClick = { copyToClipboard(context, "Источник", primary.url) },
            modifier = Modifier.size(32.dp),
        ) {
            Icon(
                Icons.Outlined.ContentCopy,
                contentDescription = "Копировать ссылку",
                tint = accent,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

fun formatTime(iso: String): String {
    if (iso.isBlank()) return ""
    return try {
        // The offset in the string is kept, and the instant is shifted to the device's time zone
        // before comparing dates, so "2024-03-01T23:30+00:00" may land on the next local day.
        val zdt = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        val today = LocalDate.now()
        val date = zdt.toLocalDate()
        val hm = zdt.format(DateTimeFormatter.ofPattern("HH:mm"))
        when {
            date == today -> "сегодня $hm"
            date == today.minusDays(1) -> "вчера $hm"
            // Within the current year the year is omitted, giving text like "5 мар., 14:05" from
            // the Russian abbreviated month.
            date.year == today.year -> zdt.format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru")))
            else -> zdt.format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale("ru")))
        }
    } catch (_: Exception) {
        // Text that does not parse as an offset date-time is shown unchanged instead of failing.
        iso
    }
}
