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
package ru.elviria.app

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max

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
        if (isSeen) "#9AA3AD" else categoryColor(event.icon).ifBlank { areaColor(event.category) }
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
            val activeEvent = eventsById.getValue(activeId!!)
            val activeColor = categoryColor(activeEvent.icon).ifBlank { areaColor(activeEvent.category) }
            listOf(line to activeColor)
        } else if (allSeen) {
            listOf(line to "#9AA3AD")
        } else {
            alternateStreetSegments(line, roadSpanAlternateColors(group.eventIds, eventsById, seen, activeId))
        }
        runs.forEach { (runLine, runColor) ->
            val isSeenStyle = !hasActive && (allSeen || runColor == "#9AA3AD")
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
