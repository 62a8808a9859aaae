/*
 * Turns raw JSON text from the server into the app's event and weather models and works out which
 * spots an event shows on the map. parseEvents walks a JSON array and builds one EventItem per
 * object, including its points, links, street spans, road line and detour data. Any object that
 * throws while being read is dropped. parseWeather reads a single object into WeatherInfo and
 * accepts alerts either as objects or as bare strings. displaySpots works on an EventItem that has
 * already been parsed, and coordinate checks are shared through isValidMapCoord and the private
 * optCoord helper.
 */
package ru.elviria.app

import org.json.JSONArray
import org.json.JSONObject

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
                }.toList()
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
                    isCitizenReport = o.optBoolean("from_citizen"),
                    isAutoPublished = o.optBoolean("auto_published", false),
                    isHandEdited = o.optBoolean("hand_edited", false),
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
                    roadLineWgs84 = buildList {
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
                        // routeRef.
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
                                add(DetourRouteItem(routeRef = ref, line = pts))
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
                        // item with routeRef "".
                        if (legacyLine.size < 2) emptyList()
                        else {
                            buildList {
                                for (ri in 0 until detourRefsArr.length()) {
                                    val ref = detourRefsArr.optString(ri, "").trim()
                                    if (ref.isNotEmpty()) add(DetourRouteItem(routeRef = ref, line = legacyLine))
                                }
                            }.ifEmpty {
                                listOf(DetourRouteItem(routeRef = "", line = legacyLine))
                            }
                        }
                    }.toList(),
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
        banner = obj.optString("banner"),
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
