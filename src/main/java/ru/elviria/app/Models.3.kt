/*
 * Parses and serializes map spots, picks the marker points for each event, ranks event categories
 * and builds GeoJSON FeatureCollection strings for the map layers. eventsGeoJson relies on
 * markerSpots, which tries exact points first, then the middle of the longest street span, then
 * zone spots. Neighbouring primary markers are spread onto a ring before the output is written.
 * districtFactsGeoJson builds its features separately, from district slots and their canonical
 * centres.
 */
package ru.elviria.app

import kotlin.math.cos
import kotlin.math.sin

import org.json.JSONArray
import org.json.JSONObject

/** Метка на карте: точка в городе или площадь куста для зоны района. */
data class SpotItem(
    val lng: Double,
    val lat: Double,
    val label: String = "",
    val radiusM: Int = 0,
)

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

/**
 * Emits one pin per district slot of each event that has a canonical centre. These pins do not go
 * through markerSpots or the ring spreading.
 */
fun List<EventItem>.districtFactsGeoJson(): String {
    val feats = JSONArray()
    forEach { ev ->
        val pts = ev.facts.districtSlots.mapNotNull { slot ->
            val place = districtCanonicalCenter(slot) ?: return@mapNotNull null
            // The offset index is the slot's position in the event's district list, found
            // case-insensitively. If the slot is not in the list, it is −1.
            val idx = district.indexOfFirst { it.equals(slot, ignoreCase = true) }
            val off = districtPinOffset(idx)
            // The pin offset is scaled by a separate fixed divisor for each axis before it is
            // added to the centre. A pin that becomes invalid after the shift is dropped.
            val lng = place.first + off.first / 78.0
            val lat = place.second + off.second / 111.0
            if (!isValidMapCoord(lng, lat)) null else Triple(slot, lng, lat)
        }
        pts.forEachIndexed { i, t ->
            val (slot, lng, lat) = t
            feats.put(JSONObject()
                .put("type", "Feature")
                .put("geometry", JSONObject()
                    .put("type", "Point")
                    .put("coordinates", JSONArray().put(lng).put(lat)))
                .put("properties", JSONObject()
                    .put("id", ev.id)
                    .put("title", ev.title)
                    .put("category", ev.category)
                    .put("icon", ev.icon)
                    .put("color", categoryColor(ev.icon))
                    .put("sz", 0.9)
                    .put("prim", if (i == 0) 1 else 0)
                    .put("district", slot)))
        }
    }
    return JSONObject().put("type", "FeatureCollection").put("features", feats).toString()
}
