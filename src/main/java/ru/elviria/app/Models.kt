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
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.PI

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
    // Future times clamp to zero and read "только что"; 50 s gives "1 мин назад", 5400 s gives
    // "1 ч 30 мин назад", 90000 s gives "вчера".
    val seconds = maxOf(0L, Instant.now().epochSecond - instant.epochSecond)
    if (seconds < 45) return "только что"
    if (seconds < 3600) {
        val mins = maxOf(1L, seconds / 60)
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
        val zdt = OffsetDateTime.parse(raw)
            .atZoneSameInstant(ZoneId.systemDefault())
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

/*
 * Turns raw JSON text from the server into the app's event and weather models and works out which
 * spots an event shows on the map. parseEvents walks a JSON array and builds one EventItem per
 * object, including its points, links, street spans, road line and detour data. Any object that
 * throws while being read is dropped. parseWeather reads a single object into WeatherInfo and
 * accepts alerts either as objects or as bare strings. displaySpots works on an EventItem that has
 * already been parsed, and coordinate checks are shared through isValidMapCoord and the private
 * optCoord helper.
 */
/**
 * The JSONArray constructor runs outside the per-item runCatching, so text that is not a JSON
 * array throws straight to the caller instead of giving an empty list.
 */
fun parseEvents(raw: String): List<EventItem> {
    val arr = JSONArray(raw)
    return buildList {
        for (i in 0 until arr.length()) {
            // A malformed event is skipped instead of failing the whole list
            runCatching {
                // Several calls in this block can throw and drop the whole event: getJSONObject on
                // a non-object entry, getInt on a missing id, and getJSONObject inside the points
                // and links loops.
                val o = arr.getJSONObject(i)
                // A missing or non-array key becomes an empty JSONArray, so the loops below simply
                // run zero times.
                val linksArr = o.optJSONArray("links") ?: JSONArray()
                val pointsArr = o.optJSONArray("points") ?: JSONArray()
                val affectedArr = o.optJSONArray("affected_routes") ?: JSONArray()
                val roadLineArr = o.optJSONArray("road_line") ?: JSONArray()
                val sslArr = o.optJSONArray("street_span_line") ?: JSONArray()
                val streetSpansArr = o.optJSONArray("street_spans") ?: JSONArray()
                val detourArr = o.optJSONArray("detour_line") ?: JSONArray()
                val detourRefsArr = o.optJSONArray("detour_refs") ?: JSONArray()
                val detourRoutesArr = o.optJSONArray("detour_routes") ?: JSONArray()
                // Non-object entries and spans with fewer than two points from parseLngLatLine are
                // skipped one by one, so a single bad span does not lose the others.
                val streetSpans = buildList {
                    for (si in 0 until streetSpansArr.length()) {
                        val ss = streetSpansArr.optJSONObject(si) ?: continue
                        val ln = ss.optJSONArray("line") ?: JSONArray()
                        val sPts = parseLngLatLine(ln)
                        if (sPts.size >= 2) {
                            add(
                                StreetSpan(
                                    key = ss.cleanString("key"),
                                    label = ss.cleanString("label"),
                                    line = sPts,
                                )
                            )
                        }
                    }
                }.ifEmpty {
                    // Fall back to the single street_span_line
                    val legacy = parseLngLatLine(sslArr)
                    // The legacy span gets an empty key and label because street_span_line carries
                    // neither.
                    if (legacy.size >= 2) listOf(StreetSpan(key = "", label = "", line = legacy)) else emptyList()
                }
                EventItem(
                    id = o.getInt("id"),
                    title = o.cleanString("title"),
                    summary = o.cleanString("summary"),
                    category = o.cleanString("category"),
                    categoryLabel = o.cleanString("category_label").ifBlank { "Событие" },
                    icon = o.cleanString("icon").ifBlank { "pin" },
                    locationType = o.cleanString("location_type").ifBlank { "point" },
                    districtId = if (o.isNull("district_id")) null else o.optInt("district_id"),
                    districtName = o.cleanString("district_name").takeIf { it.isNotBlank() },
                    lng = o.optCoord("lng"),
                    lat = o.optCoord("lat"),
                    pinLng = o.optCoord("pin_lng"),
                    pinLat = o.optCoord("pin_lat"),
                    points = buildList {
                        // A non-object entry throws in getJSONObject and drops the event, while a
                        // missing or out-of-range coordinate only skips this point.
                        for (pi in 0 until pointsArr.length()) {
                            val p = pointsArr.getJSONObject(pi)
                            val plon = p.optCoord("lng") ?: continue
                            val plat = p.optCoord("lat") ?: continue
                            add(
                                SpotItem(
                                    lng = plon,
                                    lat = plat,
                                    label = p.cleanString("label"),
                                    radiusM = p.optInt("radius_m", 0).coerceIn(0, 20000),
                                )
                            )
                        }
                    },
                    fromCitizen = o.optBoolean("from_citizen"),
                    autoPublished = o.optBoolean("auto_published", false),
                    handEdited = o.optBoolean("hand_edited", false),
                    affectedRoutes = buildList {
                        // Route names are kept as given, without trimming, blank filtering or
                        // removing duplicates.
                        for (ri in 0 until affectedArr.length()) add(affectedArr.getString(ri))
                    },
                    image = o.cleanString("image"),
                    hasVideo = o.optBoolean("has_video", false),
                    happenedAt = o.cleanString("happened_at"),
                    expiresAt = o.cleanString("expires_at"),
                    expired = o.optBoolean("expired", false),
                    severity = o.cleanString("severity"),
                    links = buildList {
                        for (li in 0 until linksArr.length()) {
                            // Unlike points, a non-object link throws and drops the event, and a
                            // blank label falls back to the default text.
                            val ln = linksArr.getJSONObject(li)
                            add(
                                LinkItem(
                                    label = ln.cleanString("label").ifBlank { "Источник" },
                                    url = ln.cleanString("url"),
                                    network = ln.cleanString("network"),
                                )
                            )
                        }
                    },
                    roadLine = buildList {
                        // Each entry is expected as [lng, lat]. Elements after index 1 are
                        // ignored, and missing or non-numeric values reach isValidMapCoord as NaN.
                        for (li in 0 until roadLineArr.length()) {
                            val pair = roadLineArr.optJSONArray(li) ?: continue
                            if (pair.length() < 2) continue
                            val plon = pair.optDouble(0, Double.NaN)
                            val plat = pair.optDouble(1, Double.NaN)
                            if (isValidMapCoord(plon, plat)) {
                                add(plon to plat)
                            }
                        }
                    },
                    streetSpans = streetSpans,
                    streetSpanLine = streetSpans.firstOrNull()?.line ?: parseLngLatLine(sslArr),
                    detourLine = buildList {
                        for (li in 0 until detourArr.length()) {
                            val pair = detourArr.optJSONArray(li) ?: continue
                            if (pair.length() < 2) continue
                            val plon = pair.optDouble(0, Double.NaN)
                            val plat = pair.optDouble(1, Double.NaN)
                            if (isValidMapCoord(plon, plat)) {
                                add(plon to plat)
                            }
                        }
                    },
                    detourRefs = buildList {
                        for (ri in 0 until detourRefsArr.length()) {
                            // Refs are trimmed, and blank or non-string-convertible entries are
                            // dropped because optString falls back to "".
                            val ref = detourRefsArr.optString(ri, "").trim()
                            if (ref.isNotEmpty()) add(ref)
                        }
                    },
                    detourRoutes = buildList {
                        // Each detour route keeps its own line only if at least two coordinate
                        // pairs survive validation, and a route without a ref gets an empty
                        // ref.
                        for (ri in 0 until detourRoutesArr.length()) {
                            val dr = detourRoutesArr.optJSONObject(ri) ?: continue
                            val ref = dr.cleanString("ref")
                            val ln = dr.optJSONArray("line") ?: JSONArray()
                            val pts = buildList {
                                for (li in 0 until ln.length()) {
                                    val pair = ln.optJSONArray(li) ?: continue
                                    if (pair.length() < 2) continue
                                    val plon = pair.optDouble(0, Double.NaN)
                                    val plat = pair.optDouble(1, Double.NaN)
                                    if (isValidMapCoord(plon, plat)) add(plon to plat)
                                }
                            }
                            if (pts.size >= 2) {
                                add(DetourRouteItem(ref = ref, line = pts))
                            }
                        }
                    }.ifEmpty {
                        // Fall back to detour_line shared by every ref in detour_refs
                        val legacyLine = buildList {
                            for (li in 0 until detourArr.length()) {
                                val pair = detourArr.optJSONArray(li) ?: continue
                                if (pair.length() < 2) continue
                                val plon = pair.optDouble(0, Double.NaN)
                                val plat = pair.optDouble(1, Double.NaN)
                                if (isValidMapCoord(plon, plat)) add(plon to plat)
                            }
                        }
                        // For example, refs ["12", " ", "7"] with a valid three-point detour_line
                        // give two items, 12 and 7, that share that line. No usable refs give one
                        // item with ref "".
                        if (legacyLine.size < 2) emptyList()
                        else {
                            buildList {
                                for (ri in 0 until detourRefsArr.length()) {
                                    val ref = detourRefsArr.optString(ri, "").trim()
                                    if (ref.isNotEmpty()) add(DetourRouteItem(ref = ref, line = legacyLine))
                                }
                            }.ifEmpty {
                                listOf(DetourRouteItem(ref = "", line = legacyLine))
                            }
                        }
                    },
                )
            }.getOrNull()?.let { add(it) }
        }
    }
}

/**
 * Returns null for a missing, JSON-null, non-numeric or infinite value. It also returns null when
 * the value is outside the range chosen by key name, for example a lat of 95. Keys other than the
 * four listed are not range-checked.
 */
private fun JSONObject.optCoord(key: String): Double? {
    if (isNull(key)) return null
    val v = optDouble(key, Double.NaN)
    if (!v.isFinite()) return null
    return when (key) {
        "lng", "pin_lng" -> v.takeIf { it in -180.0..180.0 }
        "lat", "pin_lat" -> v.takeIf { it in -90.0..90.0 }
        else -> v
    }
}

fun parseWeather(raw: String): WeatherInfo {
    // Like parseEvents, text that is not a JSON object throws to the caller, since nothing here
    // catches it.
    val obj = JSONObject(raw)
    val arr = obj.optJSONArray("alerts") ?: JSONArray()
    val updatedAt = obj.cleanString("updated_at")
    return WeatherInfo(
        temperature = if (obj.isNull("temperature")) null else obj.getDouble("temperature"),
        banner = obj.cleanString("banner"),
        updatedAt = updatedAt,
        alerts = buildList {
            for (i in 0 until arr.length()) {
                when (val item = arr.opt(i)) {
                    is JSONObject -> {
                        // If the cleaned text is blank, the raw optString value is used, and the
                        // alert is kept only when that result is not blank.
                        val text = item.cleanString("text").ifBlank { item.optString("text") }
                        if (text.isNotBlank()) {
                            // The alert timestamp comes from the alert's updated_at first, then
                            // its issued_at, and finally the top-level updated_at.
                            val issuedAt = item.cleanString("updated_at").ifBlank {
                                item.cleanString("issued_at")
                            }.ifBlank { updatedAt }
                            // An age sent by the server wins, and only when it is blank is the age
                            // computed from the chosen timestamp.
                            val age = item.cleanString("age").ifBlank { formatRelativeAge(issuedAt) }
                            add(WeatherAlert(text = text, age = age))
                        }
                    }
                    is String -> {
                        // Bare string alerts have no timestamp of their own, so their age always
                        // comes from the top-level updated_at.
                        if (item.isNotBlank()) add(WeatherAlert(text = item, age = formatRelativeAge(updatedAt)))
                    }
                    else -> {}
                }
            }
        },
    )
}

fun EventItem.displaySpots(): List<SpotItem> {
    // City-wide and district-wide events show no map spots at all.
    if (locationType == "city" || locationType == "district") return emptyList()
    // Explicit points take priority. Otherwise the pin coordinates are preferred over lng/lat,
    // with each axis chosen on its own, so a pinLng with a null pinLat is paired with lat.
    val raw = if (points.isNotEmpty()) points else {
        val plon = pinLng ?: lng
        val plat = pinLat ?: lat
        if (plon != null && plat != null && isValidMapCoord(plon, plat)) {
            listOf(SpotItem(lng = plon, lat = plat, label = ""))
        } else emptyList()
    }
    return buildList {
        // Spots are kept greedily in input order, so the earlier one always survives. For example,
        // with B 30 m from A and C 60 m from A, only A and C are kept.
        for (p in raw) {
            if (!isValidMapCoord(p.lng, p.lat)) continue
            // Drop spots closer than 45 m to one already kept
            if (none { haversineM(it.lng, it.lat, p.lng, p.lat) < 45 }) add(p)
        }
    }
}

/*
 * Parses and serializes map spots, picks the marker points for each event, ranks event categories
 * and builds GeoJSON FeatureCollection strings for the map layers. eventsGeoJson relies on
 * markerSpots, which tries exact points first, then the middle of the longest street span, then
 * zone spots. Neighbouring primary markers are spread onto a ring before the output is written.
 */

/**
 * Writes the radius under "radius_m", the key parseSpots checks first, so a list written here and
 * then parsed keeps its radii.
 */
fun List<SpotItem>.toJsonString(): String {
    val arr = JSONArray()
    forEach { s ->
        arr.put(JSONObject()
            .put("lng", s.lng)
            .put("lat", s.lat)
            .put("label", s.label)
            .put("radius_m", s.radiusM))
    }
    return arr.toString()
}

/**
 * A null array gives an empty list. Entries that are not objects are dropped, and so are entries
 * whose coordinates fail isValidMapCoord. Missing lng/lat default to NaN before that check. The
 * radius is read from "radius_m", then "radiusM", then defaults to 0.
 */
fun parseSpots(arr: JSONArray?): List<SpotItem> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val lng = o.optDouble("lng", Double.NaN)
        val lat = o.optDouble("lat", Double.NaN)
        // Точки с невалидными координатами пропускаем.
        if (!isValidMapCoord(lng, lat)) null else SpotItem(
            lng, lat,
            o.optString("label"),
            o.optInt("radius_m", o.optInt("radiusM", 0)),
        )
    }
}

/** Точки для маркеров: точные (radiusM <= 0), если есть; иначе середина самого длинного
 *  участка улицы; иначе все точки с валидными координатами. */
fun EventItem.markerSpots(): List<SpotItem> {
    // Spots with radiusM <= 0 count as exact. Any spot with a positive radius is a zone.
    val flat = displaySpots().filter { isValidMapCoord(it.lng, it.lat) }
    val exact = flat.filter { it.radiusM <= 0 }
    if (exact.isNotEmpty()) return exact
    // Один маркер посреди самого длинного участка улицы.
    if (streetSpans.isNotEmpty()) {
        // Each span keeps only its valid points, and spans left with fewer than two points are
        // dropped. The longest remaining span wins.
        val best = streetSpans.map { sp -> sp.line.filter { isValidMapCoord(it.first, it.second) } }
            .filter { it.size >= 2 }
            .maxByOrNull { polylineLengthM(it) }
        if (best != null) {
            // The midpoint is taken at half the span's length. Its label comes from the first span
            // with a non-blank label, which need not be the chosen span.
            val mid = pointAtDistanceM(best, polylineLengthM(best) / 2.0)
            if (isValidMapCoord(mid.first, mid.second))
                return listOf(SpotItem(mid.first, mid.second, streetSpans.firstOrNull { it.label.isNotBlank() }?.label.orEmpty(), 0))
        }
    }
    // If we get here, there is no exact spot and no usable street midpoint. The result is then the
    // zone spots, or an empty list.
    return flat
}

/** Показывать на карте: район — всегда; иначе нужна хотя бы одна точка. */
fun EventItem.onMap(): Boolean =
    locationType == "district" || displaySpots().isNotEmpty() || markerSpots().isNotEmpty()

/** Цвет значка по иконке. */
fun categoryColor(icon: String): String = when (icon) {
    "power" -> "#F5A623"
    "water" -> "#1E88E5"
    "home" -> "#E07A3D"
    "heat" -> "#FF7043"
    "road" -> "#E85D4C"
    "trash" -> "#6D8B4E"
    "pit" -> "#8D6E63"
    "gas" -> "#FB8C00"
    "leaf" -> "#2E7D32"
    "park" -> "#43A047"
    "bus" -> "#5C6BC0"
    "med" -> "#00897B"
    "school" -> "#5C6BC0"
    "shop" -> "#00897B"
    "cafe" -> "#A1887F"
    "play" -> "#7CB342"
    "dog" -> "#F9A825"
    "dtp" -> "#E53935"
    "lamp" -> "#FBC02D"
    "street" -> "#F08A24"
    "crime" -> "#C62828"
    "weather" -> "#039BE5"
    "notice" -> "#3949AB"
    "collapse" -> "#6D4C41"
    "fire" -> "#E64A19"
    "check" -> "#2E7D32"
    "pin" -> "#78909C"
    "break" -> "#D81B60"
    "citizen" -> "#00897B"
    "outage" -> "#90A4AE"
    "leak" -> "#29B6F6"
    "fine" -> "#F9A825"
    else -> "#546E7A"
}

/** Вес категории: чем опаснее событие, тем выше. */
fun categoryWeight(category: String, icon: String = ""): Int {
    val c = category.lowercase()
    // A blank icon falls back to the part of the category after its last dot. For example,
    // "incident.fire" becomes "fire", giving weight 100. A category with no dot gives an empty
    // icon.
    val i = icon.lowercase().ifBlank { c.substringAfterLast('.', "") }
    // The first matching branch wins. So "incident.road.close" gets 80 from the road branch before
    // the "incident." prefix can give 70.
    return when {
        i in setOf("dtp", "fire", "gas", "collapse") ||
            c.contains(".dtp") || c.contains(".fire") || c.contains(".gas") || c.contains(".collapse") -> 100
        i in setOf("power", "water", "heat", "crime") ||
            c.contains(".power") || c.contains(".water") || c.contains(".heat") || c.contains(".crime") -> 90
        i in setOf("road", "leak") ||
            c.contains("road.close") || c.contains(".leak") -> 80
        c.startsWith("incident.") -> 70
        i in setOf("school", "med") ||
            c.contains(".school") || c.contains(".med") -> 60
        c.startsWith("city.weather") || i == "weather" -> 55
        c.startsWith("city.") -> 45
        c.startsWith("opening.") -> 30
        else -> 40
    }
}

fun EventItem.categoryWeight(): Int = categoryWeight(category, icon)

fun eventsGeoJson(
    events: List<EventItem>,
    seen: Set<Int> = emptySet(),
    activeId: Int? = null,
    sizeOverrides: Map<Int, Float> = emptyMap(),
): String {
    // spot is a var so the spreading step can replace it in place. primaries holds the same Draft
    // objects, so those changes show up in drafts.
    data class Draft(val event: EventItem, var spot: SpotItem, val prim: Int)

    // Плоский список (событие × точка); первая точка события — первичная (prim == 1).
    val drafts = ArrayList<Draft>()
    events.forEach { ev ->
        val pts = ev.markerSpots().filter { isValidMapCoord(it.lng, it.lat) }
        pts.forEachIndexed { idx, sp -> drafts.add(Draft(ev, sp, if (idx == 0) 1 else 0)) }
    }

    // Первичные точки ближе 28 м друг к другу разводим по кольцу вокруг их общего центра.
    // Смещение считаем в метрах и переводим в координаты.
    val primaries = drafts.filter { it.prim == 1 }
    // Grouping is greedy. Each unused primary seeds a group with every later unused primary within
    // 28 m of the seed itself, not of the group centre, so group membership is not transitive.
    val n = primaries.size
    val used = BooleanArray(n)
    for (i in 0 until n) {
        if (used[i]) continue
        val group = mutableListOf(i)
        used[i] = true
        val lng0 = primaries[i].spot.lng
        val lat0 = primaries[i].spot.lat
        for (j in (i + 1) until n) {
            if (used[j]) continue
            val sp = primaries[j].spot
            if (haversineM(lng0, lat0, sp.lng, sp.lat) <= 28.0) {
                used[j] = true
                group.add(j)
            }
        }
        if (group.size < 2) continue
        val cLng = group.map { primaries[it].spot.lng }.average()
        val cLat = group.map { primaries[it].spot.lat }.average()
        // The ring radius is 12 m for two points, 14 m for three and 16 m for four or more. For
        // three points the angles are −90°, 30° and 150°.
        val ringM = (12.0 + (group.size - 2).coerceAtLeast(0) * 2.0).coerceAtMost(16.0)
        group.forEachIndexed { k, idx ->
            // Старт снизу (−π/2), далее равными шагами против часовой стрелки.
            val angle = 2.0 * Math.PI * k / group.size - Math.PI / 2.0
            val pos = offsetMeters(cLng, cLat, ringM * cos(angle), ringM * sin(angle))
            val d = primaries[idx]
            val old = primaries[idx]
            // If the shifted position fails validation, the marker keeps its original spot.
            d.spot = if (isValidMapCoord(pos.first, pos.second)) {
                SpotItem(pos.first, pos.second, old.spot.label, old.spot.radiusM)
            } else old.spot
        }
    }

    val feats = JSONArray()
    drafts.forEach { d ->
        val e = d.event
        val sp = d.spot
        val isActive = activeId != null && e.id == activeId
        feats.put(JSONObject()
            .put("type", "Feature")
            .put("geometry", JSONObject()
                .put("type", "Point")
                .put("coordinates", JSONArray().put(sp.lng).put(sp.lat)))
            .put("properties", JSONObject()
                .put("id", e.id)
                .put("title", e.title)
                .put("category", e.category)
                .put("icon", when {
                    // The active event gets the "_on" icon variant even when it has been seen.
                    // Seen events otherwise get "_off".
                    isActive -> "${e.icon}_on"
                    e.id in seen -> "${e.icon}_off"
                    else -> e.icon
                })
                .put("fresh", if (e.id !in seen) 1 else 0)
                .put("citizen", if (e.fromCitizen) 1 else 0)
                .put("color", categoryColor(e.icon))
                .put("active", if (isActive) 1 else 0)
                // 2 — активная или непросмотренная точная точка, 1 — непросмотренная зона, 0 — просмотренная
                .put("glow", when {
                    isActive -> 2
                    // A seen exact spot gets 0. An unseen zone gets 1, and a seen zone gets 0.
                    sp.radiusM > 0 || e.id in seen -> if (e.id !in seen) 1 else 0
                    else -> 2
                })
                .put("sz", (sizeOverrides[e.id] ?: 1.0f) * (if (sp.radiusM <= 0) 1.12 else 1.0))
                .put("prim", d.prim)
                .put("exact", if (sp.radiusM <= 0) 1 else 0)
                .put("detail", if (!isActive && d.prim == 0) 1 else 0)))
    }
    return JSONObject().put("type", "FeatureCollection").put("features", feats).toString()
}

/*
 * Builds GeoJSON map overlays for city events. Street spans of events without a detour are merged
 * into one band per street key, colored and painted by active/unseen state. Other events get
 * circles around their spots, and district events also get a district polygon. streetAreaGroups
 * collects the spans and groups event ids by key through streetKeyGroups, and eventAreasGeoJson
 * buffers each group's line before adding the per-event features. Features are ordered seen, then
 * fresh, then active, so the active event's shapes come last in the collection.
 */

private fun offsetMeters(lng: Double, lat: Double, eastM: Double, northM: Double): Pair<Double, Double> {
    // Near the poles cosine approaches zero and the east offset would blow up, so the clamp caps
    // the longitude scale at 5×. At latitude 60 cosLat is 0.5, so 100 m east adds about 100/55660
    // ≈ 0.0018°.
    val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.2)
    return Pair(
        lng + eastM / (111320.0 * cosLat),
        lat + northM / 111320.0
    )
}

/** Fallback, если категории нет в категориях (например инцидент). */
private fun areaColor(category: String): String = when {
    // Matching is by category prefix, and any other category falls back to the default color.
    category.startsWith("incident.") -> "#E85D4C"
    category.startsWith("opening.") -> "#2E7D32"
    else -> "#C4A035"
}

/**
 * Returns the geometry of the first feature whose properties.id equals districtId. A feature
 * without properties, or whose id is missing (read as -1), is skipped. Blank or malformed JSON
 * gives null instead of throwing.
 */
private fun districtGeometry(districtsJson: String, districtId: Int): JSONObject? {
    if (districtsJson.isBlank()) return null
    return try {
        val fc = JSONObject(districtsJson)
        val features = fc.optJSONArray("features") ?: return null
        for (i in 0 until features.length()) {
            val f = features.optJSONObject(i) ?: continue
            val props = f.optJSONObject("properties") ?: continue
            if (props.optInt("id", -1) == districtId) {
                return f.optJSONObject("geometry")
            }
        }
        null
    } catch (_: Exception) {
        null
    }
}

/**
 * Группировка id событий по street_key в порядке появления.
 */
fun streetKeyGroups(pairs: List<Pair<String, Int>>): Map<String, List<Int>> {
    // LinkedHashMap keeps keys in first-appearance order and ids in input order, keeping
    // duplicates. For example, [("a",1),("b",2),("a",3)] gives {a=[1,3], b=[2]}.
    val map = LinkedHashMap<String, MutableList<Int>>()
    for ((key, id) in pairs) {
        map.getOrPut(key) { mutableListOf() }.add(id)
    }
    return map
}

/**
 * Sums the haversine distances between consecutive points, so fewer than two points give 0.
 */
fun polylineLengthM(coords: List<Pair<Double, Double>>): Double {
    if (coords.size < 2) return 0.0
    var sum = 0.0
    for (i in 1 until coords.size) {
        sum += haversineM(coords[i - 1].first, coords[i - 1].second, coords[i].first, coords[i].second)
    }
    return sum
}

/** Есть ли у события линия объезда хотя бы из двух точек. */
private fun hasStreetAreaDetour(event: EventItem): Boolean =
    event.detourRoutes.any { it.line.size >= 2 } ||
        event.detourLine.size >= 2

/**
 * Returns one group per street key, in the order keys first appear across events. Each group gets
 * the longest span line, a paint state, a color and a zone radius.
 */
fun streetAreaGroups(
    events: List<EventItem>,
    seen: Set<Int> = emptySet(),
    activeId: Int? = null
): List<StreetAreaGroup> {
    val bySpan = LinkedHashMap<String, MutableList<Pair<EventItem, StreetSpan>>>()
    val pairs = mutableListOf<Pair<String, Int>>()
    val keysByEvent = LinkedHashMap<Int, MutableSet<String>>()
    for (ev in events) {
        // An event with a detour line contributes no street bands at all.
        if (hasStreetAreaDetour(ev)) continue
        for (span in ev.streetSpans) {
            // Invalid coordinates are dropped before the size check, so a span left with fewer
            // than two valid points is ignored.
            val clean = span.line.filter { (lng, lat) -> isValidMapCoord(lng, lat) }
            if (clean.size < 2) continue
            val key = span.key
            bySpan.getOrPut(key) { mutableListOf() }.add(ev to span.copy(line = clean))
            // add returns false when this event already has this key. An event with two spans on
            // one street is therefore listed once in the group's ids, while both spans stay in
            // bySpan as candidates for the representative line.
            if (keysByEvent.getOrPut(ev.id) { mutableSetOf() }.add(key)) {
                pairs.add(key to ev.id)
            }
        }
    }
    val byId = events.associateBy { it.id }
    // Every key in pairs was also put into bySpan, so spans is never empty and the reduce below
    // cannot fail.
    return streetKeyGroups(pairs).map { (key, ids) ->
        val spans = bySpan[key].orEmpty()
        // Наименьший положительный радиус точек событий улицы, не больше 55 м.
        val radii = ids.mapNotNull { id -> byId[id]?.displaySpots()?.map { it.radiusM }?.filter { it > 0 }?.minOrNull() }
        // With smallest radii [30, 80] the zone is 30. If no spot has a positive radius, the zone
        // is 55.
        val zoneRadius = radii.minOrNull()?.coerceAtMost(DEFAULT_STREET_BAND_RADIUS_M) ?: DEFAULT_STREET_BAND_RADIUS_M
        val active = activeId != null && ids.any { it == activeId }
        val paint = when {
            active -> "on"
            ids.any { it !in seen } -> "fresh"
            else -> "seen"
        }
        // The color comes from the active event if it is in the group, else from the first unseen
        // event. Its icon color is used, falling back to the category color, and a fully seen
        // group is gray.
        val color = when {
            activeId != null && activeId in ids -> {
                val ev = byId.getValue(activeId)
                categoryColor(ev.icon).ifBlank { areaColor(ev.category) }
            }
            ids.any { it !in seen } -> {
                val freshId = ids.firstOrNull { it !in seen } ?: ids.first()
                val ev = byId.getValue(freshId)
                categoryColor(ev.icon).ifBlank { areaColor(ev.category) }
            }
            else -> SEEN_STREET_GRAY
        }
        // The longest span by polyline length supplies the label and line, and on a tie the
        // earlier span wins.
        val rep = spans.reduce { a, b ->
            if (polylineLengthM(a.second.line) >= polylineLengthM(b.second.line)) a else b
        }.second
        StreetAreaGroup(
            key = key,
            label = rep.label,
            line = rep.line,
            eventIds = ids,
            color = color,
            paint = paint,
            zoneRadius = zoneRadius
        )
    }
}

@Throws(JSONException::class)
fun eventAreasGeoJson(
    events: List<EventItem>,
    seen: Set<Int> = emptySet(),
    districtsJson: String = "",
    activeId: Int? = null
): String {
    val features = JSONArray()
    // Яркое событие в конце — полоса не перекрывает краску на перекрёстках.
    val streetGroups = streetAreaGroups(events, seen, activeId).sortedWith(
        compareBy { group ->
            when (group.paint) {
                "on" -> 2
                "fresh" -> 1
                else -> 0
            }
        }
    )
    val bufferLines = streetGroups.associate { it.key to it.line }

    for (group in streetGroups) {
        if (group.zoneRadius <= 0 || group.line.size < 2) continue
        // Линии остальных улиц — для ограничения радиуса полосы.
        val foreignLines = bufferLines.filterKeys { it != group.key }.values.toList()
        // The other streets' lines and zoneRadius as the preferred radius go to
        // cappedStreetBandRadiusM. A non-positive result drops the group.
        val band = cappedStreetBandRadiusM(group.line, foreignLines, group.zoneRadius)
        if (band <= 0) continue
        // The feature id is the active event if present, else the first unseen event, else the
        // first event.
        val bestId = group.eventIds.firstOrNull { activeId != null && it == activeId }
            ?: group.eventIds.firstOrNull { it !in seen }
            ?: group.eventIds.first()
        val isFresh = group.eventIds.any { it !in seen }
        val props = JSONObject()
            .put("id", bestId)
            .put("street_key", group.key)
            .put("color", group.color)
            .put("fresh", if (isFresh) 1 else 0)
            .put("active", if (group.eventIds.any { it == activeId }) 1 else 0)
            .put("paint", group.paint)
        // A group whose buffer ring cannot be built is skipped without adding a feature.
        val outer = lineBufferRing(group.line, band) ?: continue
        val mainFeature = JSONObject()
            .put("type", "Feature")
            .put("geometry", JSONObject()
                .put("type", "Polygon")
                .put("coordinates", JSONArray().put(outer)))
            .put("properties", JSONObject(props.toString())
                .put("label", group.label.ifBlank { "улица" }))
        features.put(mainFeature)
    }

    // Stable ordering puts seen events (0) first, then unseen (1), then the active one (2).
    val orderedEvents = events.sortedWith(
        compareBy {
            when {
                activeId != null && it.id == activeId -> 2
                it.id in seen -> 0
                else -> 1
            }
        }
    )

    for (ev in orderedEvents) {
        val color = categoryColor(ev.icon).ifBlank { areaColor(ev.category) }
        val isFresh = ev.id !in seen
        val paint = when {
            activeId != null && ev.id == activeId -> "on"
            isFresh -> "fresh"
            else -> "seen"
        }

        val baseProps = JSONObject()
            .put("id", ev.id)
            .put("icon", ev.icon)
            .put("color", color)
            .put("fresh", if (isFresh) 1 else 0)
            .put("active", if (activeId != null && ev.id == activeId) 1 else 0)
            .put("paint", paint)

        // У события с объездом круги по точкам не рисуются.
        val hasDetour = hasStreetAreaDetour(ev)

        // Circles are drawn only for events with no street spans, since spans are covered by the
        // bands. For a detour event the loop below skips every spot, so it gets no circles.
        if (ev.streetSpans.isEmpty() || hasDetour) {
            for (spot in ev.displaySpots()) {
                if (hasDetour) continue
                if (spot.radiusM <= 0 || !isValidMapCoord(spot.lng, spot.lat)) continue
                val poly = circleRing(spot.lng, spot.lat, spot.radiusM) ?: continue
                val feature = JSONObject()
                    .put("type", "Feature")
                    .put("geometry", JSONObject()
                        .put("type", "Polygon")
                        .put("coordinates", JSONArray().put(poly)))
                    .put("properties", JSONObject(baseProps.toString())
                        .put("label", spot.label))
                features.put(feature)
            }
        }

        val districtId = ev.districtId
        // A district polygon is added alongside any circles. A blank districtsJson, an unknown id
        // or a geometry rejected by sanitizePolygonGeometry adds nothing, and a missing name gives
        // an empty label.
        if (ev.locationType == "district" && districtId != null) {
            val clean = sanitizePolygonGeometry(districtGeometry(districtsJson, districtId))
            if (clean != null) {
                val feature = JSONObject()
                    .put("type", "Feature")
                    .put("geometry", clean)
                    .put("properties", JSONObject(baseProps.toString())
                        .put("label", ev.districtName ?: ""))
                features.put(feature)
            }
        }
    }

    // The result is a serialized FeatureCollection with street bands first, then per-event circles
    // and districts.
    return JSONObject()
        .put("type", "FeatureCollection")
        .put("features", features)
        .toString()
}

/*
 * Turns events' detour routes into map GeoJSON and collects the points that frame an event's area,
 * using planar lng/lat helpers to project onto, walk along and intersect polylines. detourGeoJson
 * takes each event's routes, or the single detourLine as a fallback, trims them through
 * directedDetour and spreads parallel routes apart with lateral offsets. For each route it emits
 * one LineString and a start Point and an end Point, all sharing id, paint, color and ref.
 * eventAreaFramePoints prefers detour vertices and otherwise gathers spot circle rings plus
 * district geometry. cappedStreetBandRadiusM samples the gap to lines that cross a line and
 * shrinks a band radius to fit inside that gap.
 */
/** Для замкнутой петли (концы ближе 90 м) отрезает по 280 м с обоих концов линии. */
private fun directedDetour(points: List<Pair<Double, Double>>): DirectedDetour? {
    // Invalid coordinates are dropped before anything is measured. With fewer than two valid
    // points the result is null, and detourGeoJson then skips the route.
    val line = points.filter { (lng, lat) -> isValidMapCoord(lng, lat) }
    if (line.size < 2) return null
    val a = line.first()
    val b = line.last()
    val span = haversineM(a.first, a.second, b.first, b.second)
    // The negated comparison sends every non-loop span, including NaN, to the untrimmed line with
    // its own endpoints as start and end.
    if (!(span < 90.0)) return DirectedDetour(line, line.first(), line.last())
    // cum[i] is the path length from the first point to point i, and cum[0] stays 0.
    val cum = DoubleArray(line.size)
    for (i in 1 until line.size) {
        cum[i] = cum[i - 1] + haversineM(line[i - 1].first, line[i - 1].second, line[i].first, line[i].second)
    }
    val total = cum.last()
    val stub = 280.0
    val pad = 8.0
    // A loop shorter than 680 m (2·280+120) would keep under 120 m after trimming. Such a loop is
    // kept whole, and its end marker moves to the middle vertex, so 5 points give index 2.
    if (total < stub * 2 + 120) {
        val mid = line[line.size / 2]
        return DirectedDetour(line, line.first(), mid)
    }
    val endOffset = total - stub
    // Finds the first segment whose cumulative end reaches the distance, with 0.1 m slack, and
    // interpolates linearly inside it. The 0.4 m floor on segment length avoids dividing by zero
    // on duplicate vertices.
    fun pointAt(offsetM: Double): Pair<Double, Double> {
        val d = offsetM.coerceIn(0.0, total)
        for (i in 1 until line.size) {
            if (cum[i] + 0.1 < d) continue
            val seg = (cum[i] - cum[i - 1]).coerceAtLeast(0.4)
            val t = ((d - cum[i - 1]) / seg).coerceIn(0.0, 1.0)
            val p0 = line[i - 1]
            val p1 = line[i]
            return (p0.first + (p1.first - p0.first) * t) to (p0.second + (p1.second - p0.second) * t)
        }
        return line.last()
    }
    // For a 1000 m loop, endOffset is 720. The result is the point at 280 m, then the vertices
    // with cum strictly between 288 and 712, then the point at 720. The 8 m pad keeps vertices
    // from sitting right next to a cut point.
    val clipped = mutableListOf<Pair<Double, Double>>()
    clipped.add(pointAt(stub))
    for (i in line.indices) {
        if (cum[i] > stub + pad && cum[i] < endOffset - pad) clipped.add(line[i])
    }
    clipped.add(pointAt(endOffset))
    return DirectedDetour(clipped, clipped.first(), clipped.last())
}

fun detourGeoJson(events: List<EventItem>, seen: Set<Int> = emptySet(), activeId: Int? = null): String {
    val out = JSONArray()
    for (event in events) {
        val routes = when {
            // Explicit routes win. The fallback line takes the first detour ref, or an empty ref.
            event.detourRoutes.isNotEmpty() -> event.detourRoutes
            event.detourLine.size >= 2 -> listOf(
                DetourRouteItem(ref = event.detourRefs.firstOrNull().orEmpty(), line = event.detourLine),
            )
            else -> emptyList()
        }
        if (routes.isEmpty()) continue
        val fresh = event.id !in seen
        // The active event overrides freshness. With the default empty seen set, every other event
        // is "fresh".
        val paint = when {
            activeId != null && event.id == activeId -> "on"
            fresh -> "fresh"
            else -> "seen"
        }
        // Lateral offsets are centered on zero. Two routes get -3 and 3, three get -3, 0 and 3,
        // and four get -4.5, -1.5, 1.5 and 4.5. The map is keyed by ref, so routes that share a
        // ref all get the offset of the last one.
        val offsets = routes.mapIndexed { index, route ->
            route.ref to when {
                routes.size <= 1 -> 0.0
                routes.size == 2 -> if (index == 0) -3.0 else 3.0
                else -> (index - (routes.size - 1) / 2.0) * 3.0
            }
        }.toMap()
        fun addPoint(route: DetourRouteItem, props: JSONObject, coord: Pair<Double, Double>, kind: String, label: String) {
            // Copying through toString gives each marker its own object, so the put calls never
            // touch lineProps.
            val pointProps = JSONObject(props.toString())
                .put("kind", kind)
                .put(
                    "label",
                    if (route.ref.isNotBlank()) "$label · ${route.ref}" else label,
                )
            out.put(
                JSONObject()
                    .put("type", "Feature")
                    .put(
                        "geometry",
                        JSONObject()
                            .put("type", "Point")
                            .put("coordinates", JSONArray().put(coord.first).put(coord.second)),
                    )
                    .put("properties", pointProps),
            )
        }
        for (route in routes) {
            val directed = directedDetour(route.line) ?: continue
            // A null from distinctLineCoords skips the route. Its result is the JSONArray of
            // coordinates that is read below.
            val baseCoords = distinctLineCoords(directed.line) ?: continue
            val offsetM = offsets[route.ref] ?: 0.0
            // Only a nonzero offset shifts the line. If offsetLineRight returns null, the
            // unshifted coordinates are drawn.
            val coords = if (!(abs(offsetM) < 0.2)) {
                offsetLineRight(baseCoords, offsetM) ?: baseCoords
            } else {
                baseCoords
            }
            // A blank route color falls back to the category color of the event icon.
            val strokeColor = routeColorHex(route.ref).ifBlank { categoryColor(event.icon) }
            val lineProps = JSONObject()
                .put("id", event.id)
                .put("paint", paint)
                .put("color", strokeColor)
                .put("ref", route.ref)
            // The line's label is its ref. For a blank ref, the label is all of the event's detour
            // refs joined.
            out.put(
                JSONObject()
                    .put("type", "Feature")
                    .put(
                        "geometry",
                        JSONObject()
                            .put("type", "LineString")
                            .put("coordinates", coords),
                    )
                    .put(
                        "properties",
                        JSONObject(lineProps.toString())
                            .put("kind", "line")
                            .put("label", route.ref.ifBlank { event.detourRefs.joinToString(" · ") }),
                    ),
            )
            // Markers are taken from the drawn, possibly offset, coordinates so that they sit on
            // the shifted line. directed.start and directed.end are used only when those entries
            // are not pairs.
            val a = coords.optJSONArray(0)
            val start = if (a != null && a.length() >= 2) {
                a.optDouble(0) to a.optDouble(1)
            } else {
                directed.start
            }
            val b = coords.optJSONArray(coords.length() - 1)
            val end = if (b != null && b.length() >= 2) {
                b.optDouble(0) to b.optDouble(1)
            } else {
                directed.end
            }
            // Each marker's label is the word plus " · ref" when the ref is not blank.
            addPoint(route, lineProps, start, "start", "начало")
            addPoint(route, lineProps, end, "end", "конец")
        }
    }
    return JSONObject().put("type", "FeatureCollection").put("features", out).toString()
}

/** Точки, обрамляющие область события: линии объездов, либо круги точек и геометрия района. */
fun eventAreaFramePoints(event: EventItem, districtsJson: String): List<Pair<Double, Double>> {
    val out = mutableListOf<Pair<Double, Double>>()
    val routes = when {
        event.detourRoutes.isNotEmpty() -> event.detourRoutes
        event.detourLine.size >= 2 -> listOf(DetourRouteItem(ref = "", line = event.detourLine))
        else -> emptyList()
    }
    // Whenever detour routes exist, only their vertices frame the event. Spots and the district
    // are ignored, even if no vertex is valid and the list comes back empty.
    if (routes.isNotEmpty()) {
        for (route in routes) {
            for ((lng, lat) in route.line) {
                if (isValidMapCoord(lng, lat)) out.add(lng to lat)
            }
        }
        return out
    }
    for (spot in event.displaySpots()) {
        // Spots with a zero or negative radius are skipped. Ring entries default to NaN when
        // missing, so they fail isValidMapCoord and are not added.
        if (spot.radiusM <= 0 || !isValidMapCoord(spot.lng, spot.lat)) continue
        val ring = circleRing(spot.lng, spot.lat, spot.radiusM) ?: continue
        for (i in 0 until ring.length()) {
            val pt = ring.optJSONArray(i) ?: continue
            if (pt.length() < 2) continue
            val lng = pt.optDouble(0, Double.NaN)
            val lat = pt.optDouble(1, Double.NaN)
            if (isValidMapCoord(lng, lat)) out.add(lng to lat)
        }
    }
    val districtId = event.districtId
    // District outline points are added after the spot rings, and only for the "district" location
    // type with a known id.
    if (event.locationType == "district" && districtId != null) {
        districtGeometry(districtsJson, districtId)?.let { appendGeometryPoints(it, out) }
    }
    return out
}

/** Собирает все допустимые координаты GeoJSON-геометрии в [out]. */
private fun appendGeometryPoints(geometry: JSONObject, out: MutableList<Pair<Double, Double>>) {
    fun pair(pt: JSONArray) {
        if (pt.length() < 2) return
        val lng = pt.optDouble(0, Double.NaN)
        val lat = pt.optDouble(1, Double.NaN)
        if (isValidMapCoord(lng, lat)) out.add(lng to lat)
    }
    fun ring(points: JSONArray) {
        for (i in 0 until points.length()) {
            points.optJSONArray(i)?.let { pair(it) }
        }
    }
    // The type decides the nesting depth. A Point is one pair and a LineString or MultiPoint is a
    // list of pairs. Polygon and MultiLineString add one level, and MultiPolygon adds two.
    // GeometryCollection recurses, and unknown types add nothing.
    when (geometry.optString("type")) {
        "Point" -> geometry.optJSONArray("coordinates")?.let { pair(it) }
        "MultiPoint", "LineString" -> geometry.optJSONArray("coordinates")?.let { ring(it) }
        "MultiLineString", "Polygon" -> {
            val lines = geometry.optJSONArray("coordinates") ?: return
            for (i in 0 until lines.length()) {
                lines.optJSONArray(i)?.let { ring(it) }
            }
        }
        "MultiPolygon" -> {
            val polygons = geometry.optJSONArray("coordinates") ?: return
            for (i in 0 until polygons.length()) {
                val polygon = polygons.optJSONArray(i) ?: continue
                for (j in 0 until polygon.length()) {
                    polygon.optJSONArray(j)?.let { ring(it) }
                }
            }
        }
        "GeometryCollection" -> {
            val geometries = geometry.optJSONArray("geometries") ?: return
            for (i in 0 until geometries.length()) {
                geometries.optJSONObject(i)?.let { appendGeometryPoints(it, out) }
            }
        }
    }
}

/**
 * Projects onto each segment in lng/lat and measures the haversineM distance to that projection,
 * keeping the minimum. A line with fewer than two points gives infinity.
 */
private fun distanceToPolylineM(
    point: Pair<Double, Double>,
    line: List<Pair<Double, Double>>,
): Double {
    if (line.size < 2) return Double.POSITIVE_INFINITY
    var best = Double.POSITIVE_INFINITY
    for (i in 1 until line.size) {
        val (proj, _) = projectOnSegment(line[i - 1], line[i], point)
        val dist = haversineM(point.first, point.second, proj.first, proj.second)
        if (dist < best) best = dist
    }
    return best
}

/** Радиус полосы вдоль линии, урезанный рядом с пересекающими её чужими линиями. */
fun cappedStreetBandRadiusM(
    line: List<Pair<Double, Double>>,
    foreignLines: List<List<Pair<Double, Double>>>,
    preferred: Int,
): Int {
    // The preferred value is always clamped to 18..55, even when nothing crosses the line.
    val cap = preferred.coerceIn(18, 55)
    if (line.size < 2 || foreignLines.isEmpty()) return cap
    val crossing = foreignLines.filter { it.size >= 2 && polylinesIntersect(line, it) }
    if (crossing.isEmpty()) return cap

    var blockM = Double.POSITIVE_INFINITY
    for (i in 1 until line.size) {
        val a1 = line[i - 1]
        val a2 = line[i]
        for (foreign in crossing) {
            for (j in 1 until foreign.size) {
                // For each crossing, a point 25 m past it along the line is sampled, without
                // running past the line's end. Its distance to the crossing line is measured, and
                // the smallest such distance over all crossings becomes blockM.
                val x = segmentIntersection(a1, a2, foreign[j - 1], foreign[j]) ?: continue
                val alongM = (distanceAlongLineM(line, x) + 25.0)
                    .coerceAtMost(polylineLengthM(line))
                val bandM = distanceToPolylineM(pointAtDistanceM(line, alongM), foreign)
                if (bandM < blockM) blockM = bandM
            }
        }
    }
    if (!blockM.isFinite()) return cap
    // Полоса останавливается за ~ блок · 0.42 (на 50 м блока ≈ 21 м полосы).
    return (blockM * 0.42).toInt().coerceIn(18, cap)
}

/**
 * Stops at the first segment pair for which segmentIntersection returns non-null, checking every
 * pair in the worst case.
 */
private fun polylinesIntersect(a: List<Pair<Double, Double>>, b: List<Pair<Double, Double>>): Boolean {
    if (a.size < 2 || b.size < 2) return false
    for (i in 1 until a.size) {
        for (j in 1 until b.size) {
            if (segmentIntersection(a[i - 1], a[i], b[j - 1], b[j]) != null) return true
        }
    }
    return false
}

/**
 * Linear in degrees, so t 0 gives a and t 1 gives b.
 */
private fun interpolateLngLat(
    a: Pair<Double, Double>,
    b: Pair<Double, Double>,
    t: Double,
): Pair<Double, Double> =
    (a.first + (b.first - a.first) * t) to (a.second + (b.second - a.second) * t)

/** Проекция точки на отрезок в координатах lng/lat: точка и доля вдоль отрезка (0..1). */
private fun projectOnSegment(
    a: Pair<Double, Double>,
    b: Pair<Double, Double>,
    point: Pair<Double, Double>,
): Pair<Pair<Double, Double>, Double> {
    val dx = b.first - a.first
    val dy = b.second - a.second
    val len2 = dx * dx + dy * dy
    // A degenerate segment, with squared length under 1e-18, projects to a with fraction 0.
    if (len2 < 1e-18) return a to 0.0
    // Clamping keeps the projection on the segment. With a=(0,0), b=(2,0) and point (3,1), t is
    // 1.5, which clamps to 1 and gives b.
    val t = (((point.first - a.first) * dx + (point.second - a.second) * dy) / len2).coerceIn(0.0, 1.0)
    return interpolateLngLat(a, b, t) to t
}

/**
 * Walks the segments by haversineM length. Segments of 100 m then 50 m with target 120 land on the
 * second segment at t=20/50=0.4. An empty line gives (0,0), and a non-positive target gives the
 * first point.
 */
fun pointAtDistanceM(line: List<Pair<Double, Double>>, targetM: Double): Pair<Double, Double> {
    if (line.isEmpty()) return 0.0 to 0.0
    if (targetM <= 0.0) return line.first()
    var walked = 0.0
    for (i in 1 until line.size) {
        val p0 = line[i - 1]
        val p1 = line[i]
        val seg = haversineM(p0.first, p0.second, p1.first, p1.second)
        val next = walked + seg
        if (next >= targetM) {
            val t = if (seg < 1e-9) 0.0 else (targetM - walked) / seg
            return interpolateLngLat(p0, p1, t.coerceIn(0.0, 1.0))
        }
        walked = next
    }
    // A target beyond the line's total length returns the last point.
    return line.last()
}

/*
 * Builds a GeoJSON FeatureCollection string of road lines for the map from a list of events.
 * roadsGeoJson groups events by street through streetAreaGroups and picks colors for each group:
 * the active event's color, grey when every event is seen, or a palette from
 * roadSpanAlternateColors cut into runs of about 40 m by alternateStreetSegments. Each run is then
 * cut open around crossings with other groups' lines by gapForeignCrossings, and every surviving
 * piece becomes a "span" feature. Road-closure events are appended as separate "closure" features
 * built from their own roadLine. Distances along a line are summed haversine lengths, while
 * crossings are found in plain lng/lat.
 */
/** Sub-polyline between two distances (by cumulative haversine length) of a road polyline. */
private fun subLineByDistanceM(
    line: List<Pair<Double, Double>>, startM: Double, endM: Double
): List<Pair<Double, Double>> {
    // Start is clamped to [0, total] and end to [start, total], so a range running past the end is
    // trimmed: on a 100 m line, 90..130 becomes 90..100.
    if (line.size < 2 || endM <= startM + 1e-6) return emptyList()
    val totalM = polylineLengthM(line)
    val s = startM.coerceIn(0.0, totalM)
    val e = endM.coerceIn(s, totalM)
    if (e - s < 1e-6) return emptyList()
    val out = mutableListOf<Pair<Double, Double>>()
    out.add(pointAtDistanceM(line, s))
    // acc is the distance to vertex i. Only vertices strictly inside (s, e) are copied, because
    // both ends are interpolated by pointAtDistanceM, and a vertex equal to the last kept point is
    // skipped.
    var acc = 0.0
    for (i in 1 until line.size) {
        val b = line[i]
        acc += haversineM(line[i - 1].first, line[i - 1].second, b.first, b.second)
        if (acc > s + 1e-6 && acc < e - 1e-6) {
            val last = out.last()
            if (abs(last.first - b.first) > 1e-9 || abs(last.second - b.second) > 1e-9) out.add(b)
        }
    }
    val end = pointAtDistanceM(line, e)
    val last = out.last()
    if (abs(last.first - end.first) > 1e-9 || abs(last.second - end.second) > 1e-9) out.add(end)
    // If the interpolated ends collapse onto one point, the result is empty rather than a
    // single-point line.
    return if (out.size >= 2) out else emptyList()
}

/** Intersection point of segments a1-a2 and b1-b2 in plain lng/lat, or null if they don't cross. */
private fun segmentIntersection(
    a1: Pair<Double, Double>, a2: Pair<Double, Double>,
    b1: Pair<Double, Double>, b2: Pair<Double, Double>
): Pair<Double, Double>? {
    val x1 = a1.first; val y1 = a1.second
    val x2 = a2.first; val y2 = a2.second
    val x3 = b1.first; val y3 = b1.second
    val x4 = b2.first; val y4 = b2.second
    // A zero denominator means the segments are parallel or collinear, and these never count as
    // crossing even when they overlap.
    val denom = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4)
    if (abs(denom) < 1e-15) return null
    // t and u are fractions along a and b. Both may equal 0 or 1, so segments that only touch at
    // an endpoint still count as crossing.
    val t = ((y3 - y4) * (x1 - x3) - (x3 - x4) * (y1 - y3)) / denom
    val u = -((x1 - x2) * (y1 - y3) - (y1 - y2) * (x1 - x3)) / denom
    if (t < 0.0 || t > 1.0 || u < 0.0 || u > 1.0) return null
    return (x1 + (x2 - x1) * t) to (y1 + t * (y2 - y1))
}

/** Distance in meters from the start of [line] to the projection of [point] onto its nearest segment. */
private fun distanceAlongLineM(line: List<Pair<Double, Double>>, point: Pair<Double, Double>): Double {
    // Each segment gets a projection of the point, and the closest one wins; strict < keeps the
    // earlier segment on ties. For segments of 50 m and 30 m with the projection at t=0.5 on the
    // second, the result is 50 + 15 = 65. A line with fewer than two points returns 0.
    var bestDist = Double.POSITIVE_INFINITY
    var bestAlong = 0.0
    var acc = 0.0
    for (i in 1 until line.size) {
        val a = line[i - 1]
        val b = line[i]
        val segLen = haversineM(a.first, a.second, b.first, b.second)
        val (proj, t) = projectOnSegment(a, b, point)
        val dist = haversineM(proj.first, proj.second, point.first, point.second)
        if (dist < bestDist) {
            bestDist = dist
            bestAlong = t * segLen + acc
        }
        acc += segLen
    }
    return bestAlong
}

/** Merges overlapping (or nearly touching) [start, end] intervals. */
private fun mergeIntervals(intervals: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
    if (intervals.isEmpty()) return emptyList()
    // Sorting by start means only the current interval has to be compared. Gaps up to 1e-3 are
    // joined, so (0,10), (10.0005,20), (30,40) become (0,20), (30,40).
    val sorted = intervals.sortedBy { it.first }
    val merged = mutableListOf<Pair<Double, Double>>()
    var (curStart, curEnd) = sorted.first()
    for (i in 1 until sorted.size) {
        val (start, end) = sorted[i]
        if (start <= 1e-3 + curEnd) {
            curEnd = max(curEnd, end)
        } else {
            merged.add(curStart to curEnd)
            curStart = start
            curEnd = end
        }
    }
    merged.add(curStart to curEnd)
    return merged
}

/**
 * Splits a polyline into segments of ~[segmentM] meters, cycling through [colors].
 */
fun alternateStreetSegments(
    line: List<Pair<Double, Double>>,
    colors: List<String>,
    segmentM: Double = 40.0
): List<Pair<List<Pair<Double, Double>>, String>> {
    if (line.size < 2) return emptyList()
    // A grey fallback keeps the modulo below from dividing by zero when no colors are given.
    val palette = colors.ifEmpty { listOf("#9AA3AD") }
    val totalM = polylineLengthM(line)
    if (totalM <= 0.0) return listOf(line to palette.first())
    val result = mutableListOf<Pair<List<Pair<Double, Double>>, String>>()
    var idx = 0
    var startM = 0.0
    // Each step covers segmentM, and the last piece may be shorter. A 100 m line with two colors
    // gives 0–40 c0, 40–80 c1, 80–100 c0. idx grows only when a piece is emitted, so the cycle
    // never skips a color.
    while (startM < totalM - 1e-6) {
        val endM = (startM + segmentM).coerceAtMost(totalM)
        val sub = subLineByDistanceM(line, startM, endM)
        if (sub.size >= 2) {
            result.add(sub to palette[idx % palette.size])
            idx++
        }
        startM = endM
    }
    return result
}

/**
 * Splits a polyline into pieces that avoid intersections with [foreignLines]
 * (polylines of OTHER street groups) by about ±[gapM]/2 meters.
 */
fun gapForeignCrossings(
    line: List<Pair<Double, Double>>,
    foreignLines: List<List<Pair<Double, Double>>>,
    gapM: Double = 14.0
): List<List<Pair<Double, Double>>> {
    if (line.size < 2) return emptyList()
    // With no foreign lines the line is returned whole, but a zero-length line with foreign lines
    // returns empty.
    if (foreignLines.isEmpty()) return listOf(line)
    val totalM = polylineLengthM(line)
    if (totalM <= 0.0) return emptyList()
    val halfGap = gapM / 2.0
    val rawCutIntervals = mutableListOf<Pair<Double, Double>>()
    // Every segment of the line is tested against every foreign segment. Each crossing is then
    // placed by projecting the point onto the whole line.
    for (segIdx in 1 until line.size) {
        val a = line[segIdx - 1]
        val b = line[segIdx]
        for (foreign in foreignLines) {
            if (foreign.size < 2) continue
            for (fSegIdx in 1 until foreign.size) {
                val pt = segmentIntersection(a, b, foreign[fSegIdx - 1], foreign[fSegIdx]) ?: continue
                val atM = distanceAlongLineM(line, pt)
                // A crossing at 50 m with gapM 14 cuts 43..57. A crossing at 3 m is clamped to
                // 0..10.
                val cutStart = (atM - halfGap).coerceAtLeast(0.0)
                val cutEnd = (atM + halfGap).coerceAtMost(totalM)
                if (cutEnd > cutStart + 1e-3) rawCutIntervals.add(cutStart to cutEnd)
            }
        }
    }
    if (rawCutIntervals.isEmpty()) return listOf(line)
    val cuts = mergeIntervals(rawCutIntervals)
    val keepIntervals = mutableListOf<Pair<Double, Double>>()
    // Kept intervals are the gaps between merged cuts. On a 100 m line, a cut at (43,57) keeps
    // 0..43 and 57..100, and pieces shorter than 1e-3 are dropped.
    var prevEnd = 0.0
    for ((cutStart, cutEnd) in cuts) {
        if (cutStart > prevEnd + 1e-3) keepIntervals.add(prevEnd to cutStart)
        prevEnd = max(prevEnd, cutEnd)
    }
    if (totalM > prevEnd + 1e-3) keepIntervals.add(prevEnd to totalM)
    val out = mutableListOf<List<Pair<Double, Double>>>()
    for ((keepStart, keepEnd) in keepIntervals) {
        val sub = subLineByDistanceM(line, keepStart, keepEnd)
        if (sub.size >= 2) out.add(sub)
    }
    return out
}

/**
 * Returns one color per distinct result, not one per id, so the palette can be shorter than
 * eventIds. getValue throws if an id is missing from eventsById.
 */
fun roadSpanAlternateColors(
    eventIds: List<Int>,
    eventsById: Map<Int, EventItem>,
    seen: Set<Int>,
    activeId: Int?
): List<String> {
    // Active event first, then unseen ones — they define the street's base palette.
    val ordered = eventIds.sortedWith(
        compareBy({ if (activeId != null && it == activeId) 0 else 1 }, { if (it in seen) 1 else 0 }, { it })
    )
    return ordered.map { id ->
        val event = eventsById.getValue(id)
        val isSeen = id in seen && id != activeId
        // A seen event that is not active becomes grey. Otherwise the icon color is used, with the
        // category's area color when that is blank.
        if (isSeen) SEEN_STREET_GRAY else categoryColor(event.icon).ifBlank { areaColor(event.category) }
    }.distinct()
}

/** Drops invalid and repeated/near-duplicate vertices; null if fewer than two remain. */
private fun distinctLineCoords(points: List<Pair<Double, Double>>): JSONArray? {
    // A vertex is kept only if it is a valid map coordinate and differs from the last kept vertex
    // by at least 1e-9 in one coordinate. Order is preserved.
    val arr = JSONArray()
    var last: Pair<Double, Double>? = null
    for (p in points) {
        if (!isValidMapCoord(p.first, p.second)) continue
        val prev = last
        if (prev == null || !(abs(prev.first - p.first) < 1e-9) || !(abs(prev.second - p.second) < 1e-9)) {
            arr.put(JSONArray().put(p.first).put(p.second))
            last = p
        }
    }
    return if (arr.length() >= 2) arr else null
}

/**
 * With AREA_ONLY the span features are skipped, but closure features are still emitted.
 */
fun roadsGeoJson(
    events: List<EventItem>,
    seen: Set<Int> = emptySet(),
    activeId: Int? = null,
    markStyle: RoadMarkStyle = RoadMarkStyle.DASH
): String {
    val features = JSONArray()
    val groups = streetAreaGroups(events, seen, activeId)
    val groupLines = groups.associate { it.key to it.line }
    val eventsById = events.associateBy { it.id }
    if (markStyle != RoadMarkStyle.AREA_ONLY) groups.forEach { group ->
        val line = group.line
        if (line.size < 2) return@forEach
        // Foreign lines are every other group's line, so a group never cuts gaps around its own
        // geometry.
        val foreignLines = groupLines.filterKeys { it != group.key }.values.toList()
        // The feature id is the active event if it is in the group, else the first unseen one,
        // else the first id. first() throws on an empty eventIds.
        val featureId = group.eventIds.firstOrNull { it == activeId } ?: group.eventIds.firstOrNull { it !in seen } ?: group.eventIds.first()
        val hasActive = activeId != null && activeId in group.eventIds
        val allSeen = group.eventIds.all { it in seen }
        // A group holding the active event is drawn as one run in that event's color, which
        // overrides both the seen grey and the alternating palette.
        val runs = if (hasActive) {
            val activeEvent = eventsById.getValue(activeId)
            val activeColor = categoryColor(activeEvent.icon).ifBlank { areaColor(activeEvent.category) }
            listOf(line to activeColor)
        } else if (allSeen) {
            listOf(line to SEEN_STREET_GRAY)
        } else {
            alternateStreetSegments(line, roadSpanAlternateColors(group.eventIds, eventsById, seen, activeId))
        }
        runs.forEach { (runLine, runColor) ->
            val isSeenStyle = !hasActive && (allSeen || runColor == SEEN_STREET_GRAY)
            gapForeignCrossings(runLine, foreignLines).forEach { clippedLine ->
                val coords = distinctLineCoords(clippedLine) ?: return@forEach
                val feature = JSONObject().put("type", "Feature")
                    .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords))
                    .put(
                        "properties",
                        JSONObject()
                            .put("id", featureId).put("street_key", group.key).put("kind", "span")
                            .put("color", runColor).put("style", markStyle.pref).put("seen", if (isSeenStyle) 1 else 0)
                    )
                features.put(feature)
            }
        }
    }
    events.forEach { e ->
        if (e.icon == "road" || e.category.contains("road.close")) {
            val coords = distinctLineCoords(e.roadLine) ?: return@forEach
            val feature = JSONObject().put("type", "Feature")
                .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords))
                .put("properties", JSONObject().put("id", e.id).put("kind", "closure"))
            features.put(feature)
        }
    }
    return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
}

/*
 * Converts the app's place and event data into map-ready forms and measures distances between
 * them. Places become GeoJSON circles with centre points. Events expose anchor spots whose
 * great-circle distances, from haversineM, feed distanceToAnchor and distanceToPlaces, and
 * formatMeters renders the result as an empty string for the infinite "no anchor" value. Route and
 * district GeoJSON strings are parsed into sorted picker options, with route colours derived from
 * a hash of the route ref. The private helpers shift a line sideways by metres and rebuild polygon
 * geometry from valid, closed rings, returning null when nothing usable is left.
 */
/** Круги мест и их центры → GeoJSON. */
fun placesGeoJson(places: List<PlaceItem>): String {
    // Each usable place adds two features in order, the circle polygon then its centre point, both
    // carrying the same label and colour.
    val features = JSONArray()
    places.forEach { p ->
        if (!isValidMapCoord(p.lng, p.lat)) return@forEach
        // A place whose coordinates fail isValidMapCoord, or for which circleRing returns null, is
        // skipped entirely, so neither of its features is written.
        val ring = circleRing(p.lng, p.lat, p.radiusM) ?: return@forEach
        val stroke = p.color.ifBlank { "#C4A035" }
        features.put(
            JSONObject()
                .put("type", "Feature")
                .put(
                    "geometry",
                    JSONObject()
                        .put("type", "Polygon")
                        .put("coordinates", JSONArray().put(ring)),
                )
                .put(
                    "properties",
                    JSONObject()
                        .put("label", p.label)
                        .put("kind", "area")
                        .put("color", stroke),
                ),
        )
        features.put(
            JSONObject()
                .put("type", "Feature")
                .put(
                    "geometry",
                    JSONObject()
                        .put("type", "Point")
                        .put("coordinates", JSONArray().put(p.lng).put(p.lat)),
                )
                .put(
                    "properties",
                    JSONObject()
                        .put("label", p.label)
                        .put("kind", "center")
                        .put("color", stroke),
                ),
        )
    }
    return JSONObject()
        .put("type", "FeatureCollection")
        .put("features", features)
        .toString()
}

/**
 * Gives the great-circle distance in metres between two points given in degrees, using a mean
 * Earth radius of 6,371,000 m; longitude comes before latitude, matching GeoJSON order.
 */
fun haversineM(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLng / 2) * sin(dLng / 2)
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return r * c
}

/** Все точки привязки события. */
fun EventItem.anchorSpots(): List<SpotItem> {
    // City-wide events never have anchors and explicit points win next. Only then is a single spot
    // built from the pin, with pinLng and pinLat each falling back to lng and lat on its own.
    if (locationType == "city") return emptyList()
    if (points.isNotEmpty()) return points
    val alng = pinLng ?: lng
    val alat = pinLat ?: lat
    if (alng != null && alat != null) return listOf(SpotItem(alng, alat, ""))
    return emptyList()
}

/** Минимальное расстояние от заданной точки до любой точки привязки события. */
fun EventItem.distanceToAnchor(lng: Double, lat: Double): Double {
    val spots = anchorSpots()
    // Infinity rather than zero marks an event without anchors, so it sorts after every located
    // one and formatMeters prints it as an empty string.
    if (spots.isEmpty()) return Double.POSITIVE_INFINITY
    return spots.minOf { spot -> haversineM(lng, lat, spot.lng, spot.lat) }
}

/** Минимальное расстояние от точек привязки события до мест. */
fun EventItem.distanceToPlaces(places: List<PlaceItem>): Double {
    val spots = anchorSpots()
    if (spots.isEmpty() || places.isEmpty()) return Double.POSITIVE_INFINITY
    var best = Double.POSITIVE_INFINITY
    // Compares every place centre with every anchor spot, so the cost is places times spots; the
    // place radius is not subtracted.
    for (p in places) {
        for (spot in spots) {
            best = min(best, haversineM(p.lng, p.lat, spot.lng, spot.lat))
        }
    }
    return best
}

fun formatMeters(meters: Double): String {
    // Infinite or NaN input gives an empty string. Examples: 850.7 gives "850 м", 2345 gives "2.3
    // км" with the default locale's decimal mark, and 12500 gives "12 км".
    if (!meters.isFinite()) return ""
    return when {
        meters < 1000 -> "${meters.toInt()} м"
        meters / 1000 < 10 -> "${"%.1f".format(meters / 1000)} км"
        else -> "${(meters / 1000).toInt()} км"
    }
}

/**
 * Shifts a polyline offsetM metres to the right of its direction of travel, or to the left for
 * negative values, using a flat metres-per-degree approximation. Malformed or invalid input points
 * give null, and fewer than two points come back unchanged. A vertex too close to a pole, or a
 * shifted point off the valid map range, returns the original array.
 */
private fun offsetLineRight(coords: JSONArray, offsetM: Double): JSONArray? {
    if (coords.length() < 2) return coords
    data class Pt(val lng: Double, val lat: Double)

    val pts = ArrayList<Pt>(coords.length())
    for (i in 0 until coords.length()) {
        val pt = coords.optJSONArray(i) ?: return null
        if (pt.length() < 2) return null
        val lng = pt.optDouble(0, Double.NaN)
        val lat = pt.optDouble(1, Double.NaN)
        if (!isValidMapCoord(lng, lat)) return null
        pts += Pt(lng, lat)
    }
    // Returns the unit right-hand normal of segment a→b in metres by turning the direction (dx,
    // dy) clockwise to (dy, -dx); a segment heading east gives (0, -1), pointing south.
    // Zero-length segments and near-polar latitudes give null.
    fun normal(a: Pt, b: Pt): Pair<Double, Double>? {
        val cosLat = cos(Math.toRadians((a.lat + b.lat) / 2.0))
        val mPerDegLng = 111_320.0 * cosLat
        if (!mPerDegLng.isFinite() || abs(mPerDegLng) < 1.0) return null
        val dx = (b.lng - a.lng) * mPerDegLng
        val dy = (b.lat - a.lat) * 110_540.0
        val len = hypot(dx, dy)
        if (!(len > 1e-6)) return null
        return (dy / len) to (-(dx / len))
    }

    val out = JSONArray()
    for (i in pts.indices) {
        val p = pts[i]
        val cosLat = cos(Math.toRadians(p.lat))
        val mPerDegLng = 111_320.0 * cosLat
        if (!mPerDegLng.isFinite() || abs(mPerDegLng) < 1.0) return coords
        val v1 = if (i > 0) normal(pts[i - 1], p) else null
        val v2 = if (i < pts.lastIndex) normal(p, pts[i + 1]) else null
        var nx: Double
        var ny: Double
        when {
            // Interior vertices use the normalised sum of both segment normals; if the normals
            // cancel, as on a hairpin reversal, the incoming segment's normal is used instead.
            v1 != null && v2 != null -> {
                nx = v1.first + v2.first
                ny = v1.second + v2.second
                val len = hypot(nx, ny)
                if (len < 1e-6) {
                    nx = v1.first
                    ny = v1.second
                } else {
                    nx /= len
                    ny /= len
                }
            }
            v1 != null -> {
                nx = v1.first
                ny = v1.second
            }
            v2 != null -> {
                nx = v2.first
                ny = v2.second
            }
            else -> {
                nx = 0.0
                ny = 0.0
            }
        }
        // At latitude 60° mPerDegLng is 55,660, so a 5 m shift due south changes latitude by about
        // -0.0000452° and leaves longitude as it was.
        val outLng = p.lng + (nx * offsetM) / mPerDegLng
        val outLat = p.lat + (ny * offsetM) / 110_540.0
        if (!isValidMapCoord(outLng, outLat)) return coords
        out.put(JSONArray().put(outLng).put(outLat))
    }
    return out
}


/**
 * Polynomial string hash with multiplier 33, kept to 32 bits, so a given ref always maps to the
 * same colour. For "1" the hash is 49, giving index 9; for "12" it is 49*33+50 = 1667, giving
 * index 7.
 */
private fun routePaletteIndex(ref: String): Int {
    var h = 0L
    for (ch in ref) {
        h = (h * 33 + ch.code) and 0xffff_ffffL
    }
    return (h % ROUTE_COLORS.size).toInt()
}

fun routeColorHex(ref: String): String = ROUTE_COLORS[routePaletteIndex(ref)]

/** Пары (номер маршрута, цвет), отсортированные по номеру. */
fun transitRouteOptions(json: String): List<Pair<String, String>> {
    if (json.isBlank()) return emptyList()
    return try {
        val features = JSONObject(json).optJSONArray("features") ?: return emptyList()
        val refs = LinkedHashSet<String>()
        for (i in 0 until features.length()) {
            val feat = features.optJSONObject(i) ?: continue
            val p = feat.optJSONObject("properties") ?: continue
            if (p.optString("kind") != "route") continue
            val ref = p.optString("ref")
            if (ref.isNotBlank()) refs.add(ref)
        }
        // Numeric refs come first in numeric order, then the others by plain string order; "10",
        // "2", "A", "7a" sort as 2, 10, 7a, A. The LinkedHashSet keeps each duplicate ref only
        // once.
        refs.sortedWith(
            compareBy<String> { it.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it }
        ).map { it to routeColorHex(it) }
    } catch (_: Exception) {
        emptyList()
    }
}

/** Тройки (id, имя, цвет); граница города идёт первой. */
fun districtOptions(json: String): List<Triple<String, String, String>> {
    if (json.isBlank()) return emptyList()
    return try {
        val features = JSONObject(json).optJSONArray("features") ?: return emptyList()
        val out = ArrayList<Triple<String, String, String>>()
        for (i in 0 until features.length()) {
            val feat = features.optJSONObject(i) ?: continue
            val p = feat.optJSONObject("properties") ?: continue
            // opt(...).toString() accepts ids stored as numbers as well as strings; features
            // lacking either an id or a name are left out.
            val id = p.opt("id")?.toString().orEmpty()
            val name = p.optString("name")
            if (id.isBlank() || name.isBlank()) continue
            val label = if (p.optString("kind") == "city") "Граница" else name
            val fill = p.optString("color").ifBlank { "#7eb6ff" }
            out.add(Triple(id, label, fill))
        }
        // false sorts before true, so entries labelled "Граница" come first and the rest follow by
        // label.
        out.sortedWith(compareBy({ it.second != "Граница" }, { it.second }))
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * A Polygon is rejected whole if any ring fails sanitizeRing, while a MultiPolygon loses only the
 * polygons with a failed ring. Other geometry types, or nothing left after cleaning, give null.
 */
private fun sanitizePolygonGeometry(geometry: JSONObject?): JSONObject? {
    if (geometry == null) return null
    return when (geometry.optString("type")) {
        "Polygon" -> {
            val coords = geometry.optJSONArray("coordinates") ?: return null
            val cleaned = JSONArray()
            for (ri in 0 until coords.length()) {
                val ring = sanitizeRing(coords.optJSONArray(ri)) ?: return null
                cleaned.put(ring)
            }
            if (cleaned.length() == 0) return null
            JSONObject()
                .put("type", "Polygon")
                .put("coordinates", cleaned)
        }
        "MultiPolygon" -> {
            val polys = geometry.optJSONArray("coordinates") ?: return null
            val cleaned = JSONArray()
            // A polygon with any broken ring is dropped as a whole.
            polys@ for (pi in 0 until polys.length()) {
                val poly = polys.optJSONArray(pi) ?: continue
                val cleanPoly = JSONArray()
                for (ri in 0 until poly.length()) {
                    val ring = sanitizeRing(poly.optJSONArray(ri)) ?: continue@polys
                    cleanPoly.put(ring)
                }
                if (cleanPoly.length() > 0) cleaned.put(cleanPoly)
            }
            if (cleaned.length() == 0) return null
            JSONObject()
                .put("type", "MultiPolygon")
                .put("coordinates", cleaned)
        }
        else -> null
    }
}

/**
 * Needs at least four points both before and after cleaning, the GeoJSON minimum for a closed
 * ring. Any missing, short or invalid point rejects the whole ring.
 */
private fun sanitizeRing(ring: JSONArray?): JSONArray? {
    if (ring == null || ring.length() < 4) return null
    val out = JSONArray()
    var lastLng = Double.NaN
    var lastLat = Double.NaN
    for (i in 0 until ring.length()) {
        val pt = ring.optJSONArray(i) ?: return null
        if (pt.length() < 2) return null
        val lng = pt.optDouble(0, Double.NaN)
        val lat = pt.optDouble(1, Double.NaN)
        if (!isValidMapCoord(lng, lat)) return null
        // Drops a point that lies within 1e-12 of the previous kept point; lastLng starts as NaN,
        // so the first point is always kept.
        if (lastLng.isFinite() && abs(lastLng - lng) < 1e-12 && abs(lastLat - lat) < 1e-12) {
            continue
        }
        out.put(JSONArray().put(lng).put(lat))
        lastLng = lng
        lastLat = lat
    }
    if (out.length() < 4) return null
    val first = out.optJSONArray(0) ?: return null
    val last = out.optJSONArray(out.length() - 1) ?: return null
    // Appends a copy of the first point when the ring is not exactly closed.
    if (
        first.optDouble(0) != last.optDouble(0) ||
        first.optDouble(1) != last.optDouble(1)
    ) {
        out.put(JSONArray().put(first.optDouble(0)).put(first.optDouble(1)))
    }
    return out.takeIf { it.length() >= 4 }
}

/*
 * Cleans GeoJSON FeatureCollection strings before they are drawn on the map. districtsVisible
 * filters and recolours district polygons, and transitWithColors gives route lines a colour and a
 * lane offset and checks their points. Both functions skip malformed features one at a time, and
 * they return an empty FeatureCollection for blank input, a missing features array or any
 * exception. circleRing and lineBufferRing build closed rings around a point or a line from a
 * radius in metres. They use 111 320 m per degree, and for longitude that figure is scaled by the
 * cosine of the latitude.
 */
// Районы: скрытые по id убираем, геометрию чистим, неверный цвет заменяем на цвет по умолчанию.
fun districtsVisible(json: String, hidden: Set<String>): String {
    if (json.isBlank()) return "{\"type\":\"FeatureCollection\",\"features\":[]}"
    return try {
        val src = JSONObject(json).optJSONArray("features")
            ?: return "{\"type\":\"FeatureCollection\",\"features\":[]}"
        val out = JSONArray()
        repeat(src.length()) { idx ->
            val f = src.optJSONObject(idx) ?: return@repeat
            val props = f.optJSONObject("properties") ?: JSONObject()
            // opt(...).toString() lets a numeric id such as 12 match the string "12" in hidden. A
            // feature with a blank id is never hidden.
            val id = props.opt("id")?.toString().orEmpty()
            if (id.isNotBlank() && hidden.contains(id)) return@repeat
            val geom = sanitizePolygonGeometry(f.optJSONObject("geometry")) ?: return@repeat
            val color = props.optString("color").ifBlank { "#7eb6ff" }
            // The colour is kept only if it starts with '#' and has 4 to 9 characters, which
            // covers "#abc" through "#rrggbbaa". So "#ff0000" stays, while "red" becomes the
            // default. The feature's own properties object is changed and reused.
            props.put("color", color.takeIf { it.startsWith("#") && it.length in 4..9 } ?: "#7eb6ff")
            out.put(JSONObject().put("type", "Feature").put("geometry", geom).put("properties", props))
        }
        JSONObject().put("type", "FeatureCollection").put("features", out).toString()
    } catch (e: Exception) {
        "{\"type\":\"FeatureCollection\",\"features\":[]}"
    }
}

/**
 * Drops the last vertex when it exactly repeats the first, so [[0,0],[1,0],[0,0]] becomes
 * [[0,0],[1,0]]. Rings with fewer than two points or with short endpoints come back unchanged.
 */
private fun openRing(ring: JSONArray): JSONArray {
    if (ring.length() < 2) return ring
    val first = ring.optJSONArray(0) ?: return ring
    val last = ring.optJSONArray(ring.length() - 1) ?: return ring
    if (first.length() < 2 || last.length() < 2) return ring
    if (first.getDouble(0) != last.getDouble(0) || first.getDouble(1) != last.getDouble(1)) return ring
    return JSONArray().apply {
        for (i in 0 until ring.length() - 1) put(ring.getJSONArray(i))
    }
}

/**
 * Keeps valid points and collapses only consecutive ones within 1e-9 degrees of each other, while
 * a repeat further along the line is kept. Returns null unless at least two points remain.
 */
private fun sanitizeLineCoords(coords: JSONArray?): JSONArray? {
    if (coords == null || coords.length() < 2) return null
    val out = JSONArray()
    var prev: Pair<Double, Double>? = null
    for (i in 0 until coords.length()) {
        val pt = coords.optJSONArray(i) ?: continue
        if (pt.length() < 2) continue
        val lng = pt.optDouble(0, Double.NaN)
        val lat = pt.optDouble(1, Double.NaN)
        if (!isValidMapCoord(lng, lat)) continue
        if (prev != null &&
            abs(prev.first - lng) < 1e-9 &&
            abs(prev.second - lat) < 1e-9
        ) continue
        out.put(JSONArray().put(lng).put(lat))
        prev = lng to lat
    }
    return if (out.length() >= 2) out else null
}

/**
 * Маршруты: раздвиг параллельных линий по lane, цвета по ref.
 * Прочие объекты проходят как есть, точки — только с валидными координатами.
 */
fun transitWithColors(json: String, hidden: Set<String> = emptySet()): String {
    if (json.isBlank()) return "{\"type\":\"FeatureCollection\",\"features\":[]}"
    return try {
        val source = JSONObject(json).optJSONArray("features")
            ?: return "{\"type\":\"FeatureCollection\",\"features\":[]}"
        // Numeric refs come first in numeric order, and the others follow alphabetically:
        // "10","2","A" sorts to "2","10","A". thenBy keeps "02" and "2" apart.
        val refs = sortedSetOf(
            compareBy<String> { it.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it }
        )
        repeat(source.length()) { i ->
            val f = source.optJSONObject(i) ?: return@repeat
            val props = f.optJSONObject("properties") ?: return@repeat
            if (props.optString("kind") != "route") return@repeat
            val ref = props.optString("ref").ifBlank { props.optString("name") }
            if (ref.isNotBlank() && !hidden.contains(ref)) refs.add(ref)
        }
        // Lanes are centred on zero. With four refs the offset is (4-1)/2 = 1.5, giving -1.5,
        // -0.5, 0.5, 1.5, and three refs give -1, 0, 1.
        val lanes = refs.mapIndexed { index, ref ->
            ref to (index - (refs.size - 1) / 2.0)
        }.toMap()
        val out = JSONArray().also { arr ->
            repeat(source.length()) { i ->
                val f = source.optJSONObject(i) ?: return@repeat
                val props = f.optJSONObject("properties") ?: return@repeat
                // Non-route features pass through unchanged, except Point features whose
                // coordinates are missing or invalid, which are dropped.
                if (props.optString("kind") != "route") {
                    val geom = f.optJSONObject("geometry")
                    if (geom != null && geom.optString("type") == "Point") {
                        val coords = geom.optJSONArray("coordinates")
                        if (coords == null || coords.length() < 2) return@repeat
                        val lng = coords.optDouble(0, Double.NaN)
                        val lat = coords.optDouble(1, Double.NaN)
                        if (!isValidMapCoord(lng, lat)) return@repeat
                    }
                    arr.put(f)
                    return@repeat
                }
                val ref = props.optString("ref").ifBlank { props.optString("name") }
                // A blank ref was never added to refs, so if it is not hidden it gets lane 0.0
                // below.
                if (hidden.contains(ref)) return@repeat
                // Colour and lane are written before the geometry is checked, so a feature dropped
                // later still has its properties changed.
                val color = routeColorHex(ref).ifBlank { "#3949AB" }
                props.put("color", color)
                props.put("lane", lanes[ref] ?: 0.0)
                val geom = f.optJSONObject("geometry") ?: return@repeat
                val sanitized = when (geom.optString("type")) {
                    "LineString" ->
                        sanitizeLineCoords(geom.optJSONArray("coordinates"))?.let {
                            geom.put("coordinates", it)
                            geom
                        }
                    "Polygon" -> {
                        // Only the outer ring of a Polygon route is used. After the closing vertex
                        // is removed, it is turned into a LineString.
                        val open = openRing(geom.optJSONArray("coordinates")?.optJSONArray(0) ?: JSONArray())
                        sanitizeLineCoords(open)?.let {
                            geom.put("type", "LineString")
                            geom.put("coordinates", it)
                            geom
                        }
                    }
                    "MultiLineString" -> {
                        val parts = JSONArray()
                        val raw = geom.optJSONArray("coordinates") ?: return@repeat
                        for (idx in 0 until raw.length()) {
                            sanitizeLineCoords(raw.optJSONArray(idx))?.let { parts.put(it) }
                        }
                        // A MultiLineString keeps only the parts that sanitize to at least two
                        // points, and the feature is dropped when no part survives.
                        if (parts.length() == 0) null else geom.put("coordinates", parts)
                    }
                    else -> null
                }
                // Geometry types other than the three handled above give null, so those route
                // features are left out.
                if (sanitized != null) arr.put(f)
            }
        }
        JSONObject().put("type", "FeatureCollection").put("features", out).toString()
    } catch (e: Exception) {
        "{\"type\":\"FeatureCollection\",\"features\":[]}"
    }
}

/**
 * Loops over i = 0..48, which gives 49 points, and the last one equals the first so the ring
 * closes. Angle 0 points north because sin drives longitude. Example: at latitude 60 mLng is about
 * 55 660, so with r = 1000 the offsets are about 0.018 degrees of longitude and 0.009 of latitude.
 * The function returns null near the poles, where a degree of longitude spans less than 1 m.
 */
private fun circleRing(lng: Double, lat: Double, radiusM: Int): JSONArray? {
    if (!isValidMapCoord(lng, lat) || radiusM <= 0) return null
    val r = radiusM.coerceAtMost(20_000)
    val steps = 48
    val ring = JSONArray()
    val mLng = 111_320 * cos(Math.toRadians(lat))
    if (!mLng.isFinite() || abs(mLng) < 1.0) return null
    for (i in 0..steps) {
        val a = 2 * PI * i / steps
        val dLng = (r * sin(a)) / mLng
        val dLat = (r * cos(a)) / 111_320.0
        val x = lng + dLng
        val y = lat + dLat
        if (!isValidMapCoord(x, y)) return null
        ring.put(JSONArray().put(x).put(y))
    }
    return ring
}

private fun lineBufferRing(coords: List<Pair<Double, Double>>, radiusM: Int): JSONArray? {
    if (coords.size < 2 || radiusM <= 0) return null
    val r = radiusM.coerceIn(20, 20_000).toDouble()
    val left = ArrayList<Pair<Double, Double>>()
    val right = ArrayList<Pair<Double, Double>>()

    coords.forEachIndexed { i, point ->
        val prev = coords[if (i == 0) i else i - 1]
        val next = coords[if (i == coords.lastIndex) i else i + 1]
        // The endpoints use a one-sided difference, while interior points use next minus prev and
        // ignore the point itself.
        val tangent = when (i) {
            0 -> next.first - point.first to next.second - point.second
            coords.lastIndex -> point.first - prev.first to point.second - prev.second
            else -> next.first - prev.first to next.second - prev.second
        }
        // The cosine is floored at 0.2, which keeps the longitude scale from vanishing near the
        // poles.
        val mLng = 111_320 * cos(Math.toRadians(point.second)).coerceAtLeast(0.2)
        val mLat = 111_320.0
        val dx = tangent.first * mLng
        val dy = tangent.second * mLat
        // The 1 m floor avoids dividing by zero when neighbouring points coincide.
        val len = hypot(dx, dy).coerceAtLeast(1.0)
        // (dy, -dx) is the tangent turned clockwise by 90 degrees and scaled to r metres. For an
        // eastward line, the points in left lie south of it.
        val nx = dy / len * r
        val ny = -dx / len * r
        left.add(point.first + nx / mLng to point.second + ny / mLat)
        right.add(point.first - nx / mLng to point.second - ny / mLat)
    }

    val startCap = lineBufferRingCap(8, r, coords.first(), right.first(), left.first())
    val endCap = lineBufferRingCap(8, r, coords.last(), left.last(), right.last())
    // The outline runs along one side, round the end cap, back along the other side and round the
    // start cap. The first point is then appended once more to close the ring.
    val ring = left + endCap + right.reversed() + startCap
    if (ring.size < 4) return null
    val out = JSONArray()
    ring.forEach { (lng, lat) ->
        if (!isValidMapCoord(lng, lat)) return null
        out.put(JSONArray().put(lng).put(lat))
    }
    out.put(JSONArray().put(ring.first().first).put(ring.first().second))
    return out
}

/**
 * Returns the steps-1 interior points of an arc of radius r around point, from `from` to `to`. The
 * endpoints are left out because the side lists already hold them. Angles are taken in metre
 * space.
 */
private fun lineBufferRingCap(
    steps: Int,
    r: Double,
    point: Pair<Double, Double>,
    from: Pair<Double, Double>,
    to: Pair<Double, Double>,
): List<Pair<Double, Double>> {
    val mLng = 111_320 * cos(Math.toRadians(point.second)).coerceAtLeast(0.2)
    val mLat = 111_320.0
    val startAngle = atan2(
        (from.second - point.second) * mLat,
        (from.first - point.first) * mLng,
    )
    var sweep = atan2(
        (to.second - point.second) * mLat,
        (to.first - point.first) * mLng,
    ) - startAngle
    // The sweep is normalised into (0, 2π], so the arc always turns counterclockwise. For an
    // eastward line the end cap goes from south (-π/2) to north (π/2), a sweep of π through east,
    // and so it bulges outward.
    while (sweep <= 0) sweep += 2 * PI
    while (sweep > 2 * PI) sweep -= 2 * PI
    return (1 until steps).map { i ->
        val angle = startAngle + sweep * i / steps
        point.first + r * cos(angle) / mLng to point.second + r * sin(angle) / mLat
    }
}
