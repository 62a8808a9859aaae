/*
 * Unit tests for the app's parsers and GeoJSON builders. Server JSON text goes through parse* into
 * model items, and model items go through the *GeoJson, districtsVisible and transitWithColors
 * functions into GeoJSON strings. Those strings are read back with feats, p, col and coords and
 * compared as joined text. ev and sp build events and spots with defaults, so each test sets only
 * the fields it checks. The Robolectric runner supplies a working org.json, which the plain
 * Android stub jar does not.
 */
package ru.elviria.app

import java.time.Instant
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Points are (lng, lat) pairs. 0.0018° of longitude at 59.9° N is 0.0018 × 111320 × cos 59.9° ≈
 * 100 m.
 */
private val A = 30.30 to 59.90
private val B = 30.3018 to 59.90 // ~100 m east of A
/**
 * The exact text the GeoJSON filters are expected to return for input they cannot parse.
 */
private const val EMPTY_FC = "{\"type\":\"FeatureCollection\",\"features\":[]}"

/**
 * Latitude is fixed at 59.9, so spots differ only in longitude. The tests use radius 0 for exact
 * points and a positive radius for zones.
 */
private fun sp(lng: Double, radiusM: Int = 0, label: String = "") = SpotItem(lng, 59.9, label, radiusM)

/**
 * Fields this file never inspects get empty strings, nulls or empty lists.
 */
private fun ev(
    id: Int, icon: String = "pin", loc: String = "point", points: List<SpotItem> = emptyList(),
    spans: List<StreetSpan> = emptyList(), road: List<Pair<Double, Double>> = emptyList(),
    detours: List<DetourRouteItem> = emptyList(), detourLine: List<Pair<Double, Double>> = emptyList(),
    refs: List<String> = emptyList(), district: Int? = null,
) = EventItem(
    id, "", "", "", "", icon, loc, district, "Район", null, null, null, null, points, false,
    affectedRoutes = emptyList(), image = "", happenedAt = "", expiresAt = "", links = emptyList(),
    roadLine = road, streetSpans = spans, detourLine = detourLine, detourRefs = refs, detourRoutes = detours,
)

/** Server-side GeoJSON input: a FeatureCollection of features given as props, type and coordinates. */
private fun fc(vararg f: Triple<String, String, String>) = f.joinToString(",", "{\"features\":[", "]}") { (p, t, c) ->
    """{"properties":{$p},"geometry":{"type":"$t","coordinates":$c}}"""
}

/**
 * Builds a List by index, because JSONArray is not iterable in the Android API.
 */
private fun feats(json: String) = JSONObject(json).getJSONArray("features").let { a -> List(a.length()) { a.getJSONObject(it) } }
/**
 * Returns any property as text, so numbers compare as "1" and booleans as "true".
 */
private fun JSONObject.p(key: String) = getJSONObject("properties").get(key).toString()
/**
 * joinToString's default ", " separator gives strings like "1, 2, 3".
 */
private fun List<JSONObject>.col(key: String) = joinToString { it.p(key) }
/**
 * toString of the returned array is compact JSON, such as [30.32,59.9].
 */
private fun JSONObject.coords() = getJSONObject("geometry").getJSONArray("coordinates")

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @Test fun parseEventsReadsPointsLinksSpansAndDetourRoutes() {
        val e = parseEvents("""[{"id":5,"title":" Авария ","district_id":null,"lng":30,"lat":60,
            "points":[{"lng":31,"lat":61,"label":"Дом","radius_m":50000}],
            "links":[{"label":"","url":"https://t.me/x","network":"telegram"}],
            "street_spans":[{"key":"nevsky","label":"Невский","line":[[30,60],[31,60]]}],
            "detour_routes":[{"ref":"12","line":[[30,60],[30,61]]}],
            "road_line":[[30,60],[31,60]],"from_citizen":true}]""").single()
        val line = listOf(30.0 to 60.0, 31.0 to 60.0)
        // Title is trimmed, a missing category label becomes "Событие", a missing icon becomes
        // "pin", a JSON null district stays null, and from_citizen is read.
        assertEquals(listOf("Авария", "Событие", "pin", null, true), listOf(e.title, e.categoryLabel, e.icon, e.districtId, e.fromCitizen))
        // radius_m 50000 must come out capped at 20000.
        assertEquals(listOf(SpotItem(31.0, 61.0, "Дом", 20000)), e.points)
        // A blank link label becomes "Источник".
        assertEquals(listOf(LinkItem("Источник", "https://t.me/x", "telegram")), e.links)
        assertEquals(listOf(StreetSpan("nevsky", "Невский", line)), e.streetSpans)
        // streetSpanLine must equal the line of the only span.
        assertEquals(listOf(line, line), listOf(e.streetSpanLine, e.roadLine))
        assertEquals(listOf(DetourRouteItem("12", listOf(30.0 to 60.0, 30.0 to 61.0))), e.detourRoutes)
    }

    @Test fun parseEventsReadsLegacyStreetSpanLineAndDetourLine() {
        val (a, b) = parseEvents("""[{"id":1,"street_span_line":[[30,60],[31,60]],
            "detour_line":[[30,60],[30,61],[31,61]],"detour_refs":["12"," ","7"]},{"id":2,"detour_line":[[30,60],[30,61]]}]""")
        val line = listOf(30.0 to 60.0, 30.0 to 61.0, 31.0 to 61.0)
        // The legacy street_span_line becomes one span with an empty key and label.
        assertEquals(listOf(StreetSpan("", "", listOf(30.0 to 60.0, 31.0 to 60.0))), a.streetSpans)
        // Refs are trimmed and blank ones dropped, and each remaining ref gets its own route over
        // the shared detour_line.
        assertEquals(listOf("12", "7"), a.detourRefs)
        assertEquals(listOf(DetourRouteItem("12", line), DetourRouteItem("7", line)), a.detourRoutes)
        // With no refs, the legacy line still yields one route with an empty ref.
        assertEquals(listOf(""), b.detourRoutes.map { it.ref })
    }

    @Test fun parseEventsDropsOnlyTheBrokenEvent() {
        val ids = parseEvents("""["x",{"title":"без id"},{"id":2,"points":[5]},{"id":3,"links":["a"]},
            {"id":4,"street_spans":[1,{"key":"a","line":[[30,60]]}],"detour_routes":["x"]}]""").map { it.id }
        // A non-object element, a missing id, a non-object point or a non-object link drops the
        // whole event. Event 4 survives its bad span and route items, so those are skipped one by
        // one instead.
        assertEquals(listOf(4), ids)
    }

    @Test fun parseEventsRejectsInvalidCoordinates() {
        val e = parseEvents("""[{"id":1,"lng":30,"lat":95,"points":[{"lng":200,"lat":59},{"lng":30},{"lng":30,"lat":60}],
            "road_line":[[0,0],[31],["a","b"],[30,60]],"detour_routes":[{"ref":"1","line":[[0,0],[30,60]]}]}]""").single()
        // Latitude 95 is out of range and becomes null, while the valid longitude stays.
        assertEquals(listOf(30.0, null), listOf(e.lng, e.lat))
        // Points with lng 200 or no lat are dropped.
        assertEquals(listOf(SpotItem(30.0, 60.0)), e.points)
        // [0,0], one-number pairs and string pairs are all dropped from the road line.
        assertEquals(listOf(30.0 to 60.0), e.roadLine)
        // Dropping [0,0] leaves the route with one point, and the route is then dropped too.
        assertTrue(e.detourRoutes.isEmpty())
    }

    @Test fun textOfTheWrongShapeThrows() {
        // A wrong top-level shape throws JSONException instead of yielding an empty result.
        assertThrows(JSONException::class.java) { parseEvents("""{"id":1}""") }
        assertThrows(JSONException::class.java) { parseWeather("[]") }
        assertThrows(JSONException::class.java) { parseHazardAlertsPayload("oops") }
    }

    @Test fun parseWeatherReadsObjectAndStringAlerts() {
        val now = Instant.now()
        val w = parseWeather("""{"temperature":-3.5,"banner":"Холодно","updated_at":"${now.minusSeconds(600)}",
            "alerts":[{"text":"Гололёд","age":"5 мин"},{"text":"Ветер","issued_at":"${now.minusSeconds(7200)}"},
            {"text":"Туман"},"Снег"," ",{"text":" "},5]}""")
        assertEquals(listOf(-3.5, "Холодно"), listOf(w.temperature, w.banner))
        // An "age" string is used as given, and issued_at 7200 s ago gives "2 ч назад". Alerts
        // without a time, including the bare string "Снег", take updated_at's 600 s, which gives
        // "10 мин назад".
        val age = listOf("5 мин", "2 ч назад", "10 мин назад", "10 мин назад")
        // Blank strings, blank text and the number 5 must all be dropped. zip builds
        // WeatherAlert(text, age) pairs.
        assertEquals(listOf("Гололёд", "Ветер", "Туман", "Снег").zip(age, ::WeatherAlert), w.alerts)
    }

    @Test fun parseWeatherReadsNullFieldsAsEmpty() {
        val w = parseWeather("""{"temperature":null,"banner":null}""")
        // A null temperature stays null, while a null banner becomes an empty string.
        assertEquals(listOf(null, ""), listOf(w.temperature, w.banner))
    }

    @Test fun hazardAlertsArrayServesAsBannerAndHistory() {
        val p = parseHazardAlertsPayload(""" [{"id":1,"title":"Шторм","scope":" ","kind":null},{"title":"без id"}]""")
        // In the bare-array form, an item without an id is dropped. A blank scope becomes
        // "region", a null kind becomes "other", and active defaults to true.
        assertEquals(listOf(HazardAlertItem(1, "region", "other", "Шторм", true, "", "", "")), p.history)
        assertEquals(p.history, p.banner)
    }

    @Test fun hazardAlertsObjectTakesBannerOrActiveAndEndedHistory() {
        val h = """"history":[{"id":1},{"id":2,"active":false,"ended_at":"2024-05-01"},{"id":3,"active":false}]"""
        val p = parseHazardAlertsPayload("{$h}")
        // Without a "banner" key, the banner holds the active items plus inactive items that have
        // ended_at: item 2 is kept, item 3 is not.
        assertEquals(listOf(listOf(1, 2, 3), listOf(1, 2)), listOf(p.history.map { it.id }, p.banner.map { it.id }))
        // An explicit banner array is used as given.
        assertEquals(listOf(9), parseHazardAlertsPayload("""{"banner":[{"id":9}],$h}""").banner.map { it.id })
    }

    @Test fun eventsGeoJsonMarksFreshSeenActiveAndZoneMarkers() {
        val events = listOf(ev(1, "fire", points = listOf(sp(30.30))), ev(2, "water", points = listOf(sp(30.31), sp(30.32))),
            ev(3, points = listOf(sp(30.33))), ev(4, "leak", points = listOf(sp(30.34, 100))))
        // Five features come out, because event 2 has two points.
        val f = feats(eventsGeoJson(events, seen = setOf(2, 3), activeId = 3))
        // Traced by feature: unseen 1 gets glow 2 and fresh 1. Seen 2 gets "_off" icons and glow
        // 0, and its second marker has prim 0 and detail 1. Active 3 is drawn as "pin_on" with
        // glow 2 even though it is seen. Zone 4 has exact 0 and glow 1.
        assertEquals(
            listOf("fire, water_off, water_off, pin_on, leak", "2, 0, 0, 2, 1", "1, 1, 0, 1, 1", "0, 0, 1, 0, 0", "1, 1, 1, 1, 0", "1, 0, 0, 0, 1"),
            listOf("icon", "glow", "prim", "detail", "exact", "fresh").map(f::col),
        )
        assertEquals("#E64A19", f[0].p("color"))
        // Markers 0.01° (~560 m) apart keep their own coordinates.
        assertEquals("[30.32,59.9]", f[2].coords().toString())
    }

    @Test fun eventsGeoJsonSpreadsNearbyMarkersOnARing() {
        // The two markers are 0.0001° (~5.6 m) apart before spreading.
        val (a, b) = feats(eventsGeoJson(listOf(ev(1, points = listOf(sp(30.3))), ev(2, points = listOf(sp(30.3001)))))).map { it.coords() }
        // Spreading must leave them 24 m apart, within 0.5 m.
        assertEquals(24.0, haversineM(a.getDouble(0), a.getDouble(1), b.getDouble(0), b.getDouble(1)), 0.5)
    }

    @Test fun markerSpotsPreferExactThenStreetMiddleThenZones() {
        val zone = sp(30.3, 80)
        // Exact points win over the zone. 30.31 and 30.3101 (~6 m apart) collapse into one spot,
        // and the first one is kept.
        assertEquals(listOf(sp(30.31)), ev(1, points = listOf(zone, sp(30.31), sp(30.3101))).markerSpots())
        val spans = listOf(StreetSpan("s", "", listOf(A, 30.3002 to 59.9)), StreetSpan("k", "Невский", listOf(A, B)))
        // With only a zone, the marker goes to the middle of the longer span. "k" runs about 100
        // m, "s" about 11 m.
        val mid = ev(2, points = listOf(zone), spans = spans).markerSpots().single()
        // The midpoint longitude is rounded to 6 places before comparing, and the marker takes the
        // span's label.
        assertEquals(sp(30.3009, label = "Невский"), mid.copy(lng = Math.round(mid.lng * 1e6) / 1e6))
        assertEquals(listOf(zone), ev(3, points = listOf(zone)).markerSpots())
        // A city-wide event draws no marker even though it has a point.
        assertTrue(ev(4, loc = "city", points = listOf(sp(30.31))).markerSpots().isEmpty())
    }

    @Test fun roadsGeoJsonDrawsSpanRunsAndClosures() {
        val road = ev(1, "road", spans = listOf(StreetSpan("nevsky", "Невский", listOf(A, B))), road = listOf(A, B, 30.3018 to 59.901))
        fun roads(style: RoadMarkStyle, seen: Set<Int> = emptySet()) = feats(roadsGeoJson(listOf(road), seen, markStyle = style))
        val f = roads(RoadMarkStyle.SOLID)
        // The 100 m span comes out as three span features, followed by one closure from the road
        // line.
        assertEquals("span, span, span, closure", f.col("kind"))
        assertEquals(listOf("#E85D4C", "solid", "nevsky", "0"), listOf("color", "style", "street_key", "seen").map(f[0]::p))
        assertEquals(3, f[3].coords().length())
        // DASH on a seen event gives grey and seen "1".
        assertEquals(listOf("#9AA3AD", "1"), listOf("color", "seen").map(roads(RoadMarkStyle.DASH, setOf(1))[0]::p))
        // AREA_ONLY drops the spans and keeps only the closure.
        assertEquals("closure", roads(RoadMarkStyle.AREA_ONLY).col("kind"))
    }

    @Test fun roadsGeoJsonAlternatesColoursAndGapsCrossings() {
        val street = listOf(StreetSpan("a", "", listOf(A, B)))
        val cross = StreetSpan("b", "", listOf(30.3009 to 59.8995, 30.3009 to 59.9005))
        val f = feats(roadsGeoJson(listOf(ev(1, "road", spans = street), ev(2, "water", spans = street), ev(3, "gas", spans = listOf(cross)))))
        // The two events sharing street "a" alternate colours along it. Event 3's crossing at the
        // street's midpoint (30.3009) splits it, giving four pieces.
        assertEquals("#E85D4C, #1E88E5, #1E88E5, #E85D4C", f.filter { it.p("street_key") == "a" }.col("color"))
    }

    @Test fun detourGeoJsonDrawsRoutesWithStartAndEndMarkers() {
        val east = listOf(A, 30.31 to 59.9)
        val two = ev(1, detours = listOf(DetourRouteItem("12", east), DetourRouteItem("7", east)))
        // Each route draws a line, a start marker and an end marker. Event 2 has only a legacy
        // line and draws one route labelled with its first ref. Event 3 draws nothing.
        val f = feats(detourGeoJson(listOf(two, ev(2, detourLine = east, refs = listOf("5", "6")), ev(3)), seen = setOf(2), activeId = 1))
        assertEquals(listOf("12", "7", "5").flatMap { listOf(it, "начало · $it", "конец · $it") }.joinToString(), f.col("label"))
        // The active event paints "on", and the seen event paints "seen".
        assertEquals("line on, start on, line seen", listOf(f[0], f[1], f[6]).joinToString { it.p("kind") + " " + it.p("paint") })
        assertEquals("#6D4C41", f[0].p("color"))
        fun lat(i: Int) = f[i].coords().getJSONArray(0).getDouble(1)
        // Two routes shift apart (first north, left of travel); a single route stays put.
        assertTrue(lat(0) > 59.9 && lat(3) < 59.9 && lat(6) == 59.9)
        // The end marker sits on the last coordinate of its route's line.
        assertEquals(f[3].coords().getJSONArray(1).toString(), f[5].coords().toString())
    }

    @Test fun detourGeoJsonTrimsTheEndsOfALongLoop() {
        val e = 30.30448 to 59.9
        // The loop runs about 250 m east to e, then north, west and back to almost the start.
        val loop = listOf(A, e, 30.30448 to 59.90225, 30.3 to 59.90225, 30.3 to 59.90001)
        val start = feats(detourGeoJson(listOf(ev(1, detours = listOf(DetourRouteItem("", loop))))))[1].coords()
        // The start marker must sit 30 m from the first corner e, so the trimmed start lies about
        // 220 m along the first leg.
        assertEquals(30.0, haversineM(e.first, e.second, start.getDouble(0), start.getDouble(1)), 1.0)
    }

    @Test fun eventAreasGeoJsonDrawsStreetBandsCirclesAndDistricts() {
        val districts = fc(Triple("\"id\":7", "Polygon", "[[[30,59],[31,59],[31,60],[30,60]]]"))
        val events = listOf(ev(2, points = listOf(sp(30.31, 100, "Дом"))), ev(1, "road", spans = listOf(StreetSpan("nevsky", "Невский", listOf(A, B)))),
            ev(3, loc = "district", district = 7), ev(4, points = listOf(sp(30.32, 100)), detourLine = listOf(A, B)))
        val f = feats(eventAreasGeoJson(events, seen = setOf(2), districtsJson = districts, activeId = 3))
        // Event 4 draws no area here. The street band, the seen circle and the active district
        // come out in id order 1, 2, 3.
        assertEquals(listOf("Невский, Дом, Район", "1, 2, 3", "fresh, seen, on"), listOf("label", "id", "paint").map(f::col))
        // The circle ring has 49 positions. The district ring was given 4 points and comes out
        // with 5, so the ring is closed.
        assertEquals(listOf(49, 5), f.drop(1).map { it.coords().getJSONArray(0).length() })
    }

    @Test fun placesGeoJsonDrawsCircleAndCentre() {
        // The place at (0, 0) must be dropped. An empty colour falls back to the default gold.
        val f = feats(placesGeoJson(listOf(PlaceItem("Дом", 30.3, 59.9, 200, ""), PlaceItem("Ноль", 0.0, 0.0, 100))))
        assertEquals(listOf("area, center", "#C4A035, #C4A035"), listOf("kind", "color").map(f::col))
        val north = f[0].coords().getJSONArray(0).getJSONArray(0)
        // The area ring's first position must lie 200 m, the place's radius, from the centre.
        assertEquals(200.0, haversineM(30.3, 59.9, north.getDouble(0), north.getDouble(1)), 1.0)
        assertEquals("[30.3,59.9]", f[1].coords().toString())
    }

    @Test fun districtsVisibleHidesRecoloursAndDropsBrokenGeometry() {
        val sq = "[[[30,59],[31,59],[31,60],[30,60],[30,59]]]"
        val json = fc(Triple("\"id\":1", "Polygon", sq), Triple("\"id\":\"2\",\"color\":\"red\"", "Polygon", sq),
            Triple("\"id\":3,\"color\":\"#ff0000\"", "MultiPolygon", "[$sq,[[[30,59],[0,0],[31,60],[30,60]]]]"),
            Triple("\"id\":4", "LineString", "[[30,59],[31,59]]"))
        // Hidden ids are strings, so "1" hides the numeric id 1.
        val f = feats(districtsVisible(json, hidden = setOf("1")))
        // The unparseable colour "red" becomes the default blue.
        assertEquals(listOf("2, 3", "#7eb6ff, #ff0000"), listOf("id", "color").map(f::col))
        // The MultiPolygon keeps only its polygon without a [0,0] vertex. The LineString district
        // is dropped.
        assertEquals(1, f[1].coords().length())
        assertEquals(EMPTY_FC, districtsVisible("oops", emptySet()))
    }

    @Test fun transitWithColorsColoursLanesAndCleansRoutes() {
        val route = "\"kind\":\"route\","
        val json = fc(Triple(route + "\"ref\":\"10\"", "LineString", "[[30,60],[30,60],[0,0],[31,60]]"),
            Triple(route + "\"ref\":\"2\"", "Polygon", "[[[30,60],[31,60],[31,61],[30,60]]]"),
            Triple(route + "\"name\":\"A\"", "LineString", "[[30,60],[31,60]]"), Triple(route + "\"ref\":\"3\"", "Point", "[30,60]"),
            Triple("\"kind\":\"stop\"", "Point", "[30,60]"), Triple("\"kind\":\"stop\"", "Point", "[0,0]"))
        // The route with no ref is hidden by its name "A". The Point route and the stop at [0,0]
        // are dropped.
        val f = feats(transitWithColors(json, hidden = setOf("A")))
        // The two routes kept get lanes 1 and -1 and distinct colours.
        assertEquals(listOf("route, route, stop", "1, -1", "#00ACC1, #E53935"), listOf(f.col("kind"), f.take(2).col("lane"), f.take(2).col("color")))
        // The repeated point and [0,0] are removed from route 10.
        assertEquals("[[30,60],[31,60]]", f[0].coords().toString())
        // The Polygon route becomes a LineString along its ring, without the closing repeat.
        assertEquals("LineString [[30,60],[31,60],[31,61]]", f[1].getJSONObject("geometry").run { getString("type") + " " + get("coordinates") })
        assertEquals(EMPTY_FC, transitWithColors(""))
    }

    @Test fun roadMarkStyleFromPref() {
        // Parsing trims and ignores case. null and unknown names fall back to DASH.
        assertEquals("AREA_ONLY, SOLID, DOTS, DASH, DASH", listOf(" Area ", "solid", "DOTS", null, "zigzag").map(RoadMarkStyle::fromPref).joinToString())
    }
}
