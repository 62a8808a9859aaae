/*
 * Cleans GeoJSON FeatureCollection strings before they are drawn on the map. districtsVisible
 * filters and recolours district polygons, and transitWithColors gives route lines a colour and a
 * lane offset and checks their points. Both functions skip malformed features one at a time, and
 * they return an empty FeatureCollection for blank input, a missing features array or any
 * exception. circleRing and lineBufferRing build closed rings around a point or a line from a
 * radius in metres. They use 111 320 m per degree, and for longitude that figure is scaled by the
 * cosine of the latitude.
 */
package ru.elviria.app

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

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
        val dLng = (r * kotlin.math.sin(a)) / mLng
        val dLat = (r * kotlin.math.cos(a)) / 111_320.0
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
