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
package ru.elviria.app

import org.json.JSONArray
import org.json.JSONObject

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
            val offsetLat = offsets[route.ref] ?: 0.0
            // Only a nonzero offset shifts the line. If offsetLineRight returns null, the
            // unshifted coordinates are drawn.
            val coords = if (!(kotlin.math.abs(offsetLat) < 0.2)) {
                offsetLineRight(baseCoords, offsetLat) ?: baseCoords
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
    for (spot in displaySpots(event)) {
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
