/*
 * Turns server JSON and timestamps into display values for map events and hazard alerts. Alert
 * payloads pass through parseHazardAlertsPayload, parseHazardAlertList and parseHazardAlertItem,
 * with cleanString normalizing each text field. Event times are parsed by parseEventInstant and
 * shown by formatRelativeAge or formatTime, chosen by weatherNoteTimeLabel from the event's link
 * networks.
 */
package ru.elviria.app

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val SEEN_STREET_GRAY = "#9AA3AD"

/** Палитра цветов линий на карте. */
val ROUTE_COLORS: List<String> = listOf(
    "#E53935",
    "#1E88E5",
    "#43A047",
    "#FB8C00",
    "#8E24AA",
    "#00ACC1",
    "#C0392B",
    "#6D4C41",
    "#3949AB",
    "#00897B",
)

/**
 * Отклоняет отсутствующие, нечисловые и выходящие за допустимый диапазон координаты.
 * Точка (0, 0) считается отсутствием значения.
 */
fun isValidMapCoord(lng: Double?, lat: Double?): Boolean {
    if (lng == null || lat == null) return false
    if (!lng.isFinite() || !lat.isFinite()) return false
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return false
    // An exact zero pair counts as missing, so (0, 0) is rejected while (0, 12.5) passes.
    if (lng == 0.0 && lat == 0.0) return false
    return true
}

/**
 * getInt throws when "id" is absent, which the list parser catches; blank scope and kind get
 * defaults, and a missing "active" counts as true.
 */
private fun parseHazardAlertItem(item: JSONObject): HazardAlertItem =
    HazardAlertItem(
        id = item.getInt("id"),
        scope = item.cleanString("scope").ifBlank { "region" },
        kind = item.cleanString("kind").ifBlank { "other" },
        title = item.cleanString("title"),
        active = item.optBoolean("active", true),
        startedAt = item.cleanString("started_at"),
        endedAt = item.cleanString("ended_at"),
        sourceUrl = item.cleanString("source_url"),
    )

private fun parseHazardAlertList(array: JSONArray): List<HazardAlertItem> {
    val out = mutableListOf<HazardAlertItem>()
    for (i in 0 until array.length()) {
        // A failing element is dropped alone, so one bad entry never discards the rest.
        runCatching { parseHazardAlertItem(array.getJSONObject(i)) }.getOrNull()?.let { out.add(it) }
    }
    return out
}

private const val DEFAULT_STREET_BAND_RADIUS_M = 55

fun parseHazardAlertsPayload(raw: String): HazardAlertsPayload {
    val text = raw.trim()
    // A bare array has no separate banner, so the same list serves as banner and history.
    if (text.startsWith("[")) {
        val items = parseHazardAlertList(JSONArray(text))
        return HazardAlertsPayload(banner = items, history = items)
    }
    val root = JSONObject(text)
    val history = parseHazardAlertList(root.optJSONArray("history") ?: JSONArray())
    val bannerRaw = root.optJSONArray("banner")
    var banner = parseHazardAlertList(bannerRaw ?: JSONArray())
    // With no valid banner items, history entries that are active or have an end time form the
    // banner; an inactive alert with blank ended_at stays out.
    if (banner.isEmpty()) {
        banner = history.filter { it.active || it.endedAt.isNotBlank() }
    }
    return HazardAlertsPayload(banner = banner, history = history)
}

fun EventItem.isCommunitySource(): Boolean =
    links.any { link ->
        val n = link.network.lowercase()
        n == "vk" || n == "telegram" || n == "tg"
    }

/**
 * Tries an offset timestamp, then a UTC instant, then a local date-time read in Moscow time; blank
 * input or three failures give null.
 */
fun parseEventInstant(iso: String): Instant? {
    val raw = iso.trim()
    if (raw.isEmpty()) return null
    return try {
        OffsetDateTime.parse(raw).toInstant()
    } catch (_: Exception) {
        try {
            Instant.parse(raw)
        } catch (_: Exception) {
            try {
                LocalDateTime.parse(raw).atZone(ZoneId.of("Europe/Moscow")).toInstant()
            } catch (_: Exception) {
                null
            }
        }
    }
}

fun formatRelativeAge(iso: String): String {
    val instant = parseEventInstant(iso) ?: return ""
    // Future times clamp to zero and read "только что"; 5400 s gives "1 ч 30 мин назад", 90000 s
    // gives "вчера".
    val seconds = maxOf(0L, Instant.now().epochSecond - instant.epochSecond)
    if (seconds < 45) return "только что"
    if (seconds < 3600) {
        val mins = seconds / 60
        return "$mins мин назад"
    }
    if (seconds < 86400) {
        val hours = seconds / 3600
        val mins = (seconds % 3600) / 60
        return if (mins > 0) "$hours ч $mins мин назад" else "$hours ч назад"
    }
    val days = seconds / 86400
    return if (days == 1L) "вчера" else "$days дн. назад"
}

/** Время метки в карточке: VK/TG — календарное, остальные — «N мин назад». */
fun EventItem.weatherNoteTimeLabel(): String {
    if (isCommunitySource()) return formatTime(this)
    val rel = formatRelativeAge(happenedAt)
    // A blank relative age means parsing failed, so formatTime decides the label.
    return rel.ifBlank { formatTime(this) }
}

private fun formatTime(event: EventItem): String {
    val raw = event.happenedAt
    if (raw.isBlank()) return ""
    // Accepts only offset timestamps in the device zone and returns the raw text on any failure;
    // other days show Russian month names, plus the year outside the current one.
    return try {
        val zdt = java.time.OffsetDateTime.parse(raw)
            .atZoneSameInstant(java.time.ZoneId.systemDefault())
        val today = LocalDate.now()
        val day = zdt.toLocalDate()
        val time = zdt.format(DateTimeFormatter.ofPattern("HH:mm"))
        when (day) {
            today -> "сегодня $time"
            today.minusDays(1) -> "вчера $time"
            else -> if (day.year == today.year) {
                zdt.format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru")))
            } else {
                zdt.format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale("ru")))
            }
        }
    } catch (_: Exception) {
        raw
    }
}

/**
 * Skips entries that are not arrays, have fewer than two values, are non-numeric or fail
 * isValidMapCoord.
 */
private fun parseLngLatLine(array: JSONArray): List<Pair<Double, Double>> {
    val out = mutableListOf<Pair<Double, Double>>()
    for (i in 0 until array.length()) {
        val pair = array.optJSONArray(i) ?: continue
        if (pair.length() < 2) continue
        val lng = pair.optDouble(0, Double.NaN)
        val lat = pair.optDouble(1, Double.NaN)
        if (isValidMapCoord(lng, lat)) {
            out.add(lng to lat)
        }
    }
    return out
}

/**
 * Missing keys, JSON null, blank text and a literal "null" in any case all become "", which lets
 * callers apply ifBlank defaults.
 */
private fun JSONObject.cleanString(key: String): String =
    if (isNull(key)) "" else optString(key, "").trim().takeIf {
        it.isNotEmpty() && !it.equals("null", ignoreCase = true)
    }.orEmpty()
