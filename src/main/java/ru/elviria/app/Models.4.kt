/*
 * Builds GeoJSON map overlays for city events. Street spans of events without a detour are merged
 * into one band per street key, colored and painted by active/unseen state. Other events get
 * circles around their spots, and district events also get a district polygon. streetAreaGroups
 * collects the spans and groups event ids by key through streetKeyGroups, and eventAreasGeoJson
 * buffers each group's line before adding the per-event features. Features are ordered seen, then
 * fresh, then active, so the active event's shapes come last in the collection.
 */
package ru.elviria.app

import kotlin.math.cos
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This file shows part 4 of 8 of the top-level functions in Models.kt. The other parts
// hold the rest of them. This part builds the street-area groups and the GeoJSON
// for event areas, spots and districts.
// Used here, declared in other parts:
//   fun isValidMapCoord(lng: Double?, lat: Double?): Boolean
//   fun EventItem.displaySpots(): List<SpotItem>
//   fun categoryColor(icon: String): String
//   fun cappedStreetBandRadiusM(line: List<Pair<Double, Double>>, foreignLines: List<List<Pair<Double, Double>>>, preferred: Int): Int
//   fun haversineM(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double
//   private fun sanitizePolygonGeometry(geometry: JSONObject?): JSONObject?
//   private fun circleRing(lng: Double, lat: Double, radiusM: Int): JSONArray?
//   private fun lineBufferRing(coords: List<Pair<Double, Double>>, radiusM: Int): JSONArray?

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
        val zoneRadius = radii.minOrNull()?.coerceAtMost(55) ?: 55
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
            else -> "#9AA3AD"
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
        val justThis = bufferLines.filterKeys { it != group.key }.values.toList()
        // The other streets' lines and zoneRadius as the preferred radius go to
        // cappedStreetBandRadiusM. A non-positive result drops the group.
        val band = cappedStreetBandRadiusM(group.line, justThis, group.zoneRadius)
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
