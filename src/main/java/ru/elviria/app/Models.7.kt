/*
 * Converts the app's place and event data into map-ready forms and measures distances between
 * them. Places become GeoJSON circles with centre points. Events expose anchor spots whose
 * great-circle distances, from haversineM, feed distanceToAnchor and distanceToPlaces, and
 * formatMeters renders the result as an empty string for the infinite "no anchor" value. Route and
 * district GeoJSON strings are parsed into sorted picker options, with route colours derived from
 * a hash of the route ref. The private helpers shift a line sideways by metres and rebuild polygon
 * geometry from valid, closed rings, returning null when nothing usable is left.
 */
package ru.elviria.app

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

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

private val ROUTE_COLORS = listOf(
    "#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA",
    "#00ACC1", "#C0392B", "#6D4C41", "#3949AB", "#00897B",
)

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
