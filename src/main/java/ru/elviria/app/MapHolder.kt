/*
 * Keeps one MapLibre map in step with the app's city state and drives its camera. apply() is the
 * entry point: it stores every value it gets in fields, then either reloads the tile style when
 * the theme changes or, once a style is ready, registers icons, label language, building layers
 * and all overlay sources and layers. The camera helpers frameTopDown, focusUser, focusEvent and
 * setMode3d read those same fields, so apply must have run at least once for them to use real
 * data. The map must be assigned before any call, because every public method returns early while
 * it is null. Selection changes animate marker size on the main-looper handler by re-pushing the
 * events source every frame.
 */
package ru.elviria.app

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import java.io.File
import kotlin.math.pow

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillExtrusionLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.layers.TransitionOptions
import org.maplibre.android.style.sources.GeoJsonSource

private const val ROADS = "roads"
private const val TRANSIT = "transit"
private const val EVENT_AREAS = "event-areas"
private const val EVENTS = "events"
private const val PLACES = "places"
private const val DETOUR = "detour"
private const val USER = "user-here"
private const val DISTRICTS = "districts"
private const val STYLE_DARK = "https://tiles.openfreemap.org/styles/dark"
private const val STYLE_LIGHT = "https://tiles.openfreemap.org/styles/liberty"
private const val NEWS_LAYER_MIN_ZOOM = 11.5f
private const val NEWS_OPEN_ZOOM = 13.8

/**
 * All state lives here between calls. Each apply() overwrites the fields, and the style-ready
 * callback, the delayed reframe and the size animation read them later, so they always see the
 * newest values and not the ones from the call that scheduled them.
 */
internal class MapHolder(private val appContext: Context) {
    /**
     * Assigned by the owner once the map view is ready. Until then every public method returns
     * without doing anything.
     */
    var map: MapLibreMap? = null
    /**
     * True from setStyle() until its callback runs. While it is set, apply() skips direct overlay
     * updates and a running marker animation drops its override and stops.
     */
    var styleLoading = false
    /**
     * Reset whenever a new style URL is requested, because a freshly loaded style holds none of
     * the images registered earlier.
     */
    private var iconsReady = false
    /**
     * URL of the style last requested. apply() compares it to decide whether to reload, and
     * setMode3d derives the dark flag from it.
     */
    private var loadedStyle: String? = null
    /**
     * Mirrors the latest mode3d passed to apply or setMode3d. It decides whether tilt and bearing
     * are kept when focusing the user.
     */
    private var mode3d = false
    /**
     * Stays false until the first framing after a style is ready. The first framing jumps straight
     * to the city, and later ones may animate.
     */
    private var framedOnce = false

    /**
     * Stored as (longitude, latitude): every reader passes center.second as the latitude.
     */
    private var center: Pair<Double, Double> = 48.5208 to 55.8492
    /**
     * Expected as [west lng, south lat, east lng, north lat]. frameTopDown builds the south-west
     * corner from indices 1/0 and the north-east corner from 3/2, and it ignores any other size.
     */
    private var bbox: List<Double> = emptyList()
    private var darkTheme = false
    /**
     * Raw GeoJSON. It feeds the district overlay and is also passed to eventAreaFramePoints when
     * framing an event.
     */
    private var districtsJson: String = ""
    private var transitJson: String = ""
    private var events: List<EventItem> = emptyList()
    private var places: List<PlaceItem> = emptyList()
    private var showAreas = false
    private var showNewsAreas = true
    private var roadMarkStyle = RoadMarkStyle.DASH
    private var showBus = false
    private var hiddenRoutes: Set<String> = emptySet()
    private var hiddenDistricts: Set<String> = emptySet()
    /**
     * (longitude, latitude) of the user's dot. Null or an invalid coordinate leaves the user-here
     * source empty.
     */
    private var userPoint: Pair<Double, Double>? = null
    /**
     * Currently selected event. apply() compares the new value against this one to start the grow
     * or shrink animation of the markers.
     */
    private var focusId: Int? = null
    /** Уже просмотренные события: их точки и зоны рисуются бледнее. */
    private var seenIds: Set<Int> = emptySet()

    /**
     * Hit test for a tap. It returns the event whose displayed spot lies nearest to latLng, within
     * a radius that widens as the map zooms out. The result is null when the map is unset or no
     * spot is close enough.
     */
    fun nearestEventId(latLng: LatLng): Int? {
        val m = map ?: return null
        val zoom = m.cameraPosition.zoom
        // The power factor is floored at 8 before the multiplication, so the radius is never below
        // 28 × 8 = 224 m. At zoom 12 the factor is 2^(16−12) = 16, giving 448 m. At any zoom of 13
        // or more it stays 224 m.
        val maxMeters = (28.0 * 2.0.pow((16.0 - zoom)).coerceAtLeast(8.0))
        var best: Int? = null
        var bestDist = maxMeters
        // Every spot of every event is measured. The strict < comparison keeps the earlier event
        // in list order when two spots are exactly equally far.
        for (ev in events) {
            for (spot in ev.displaySpots()) {
                val d = haversineM(latLng.longitude, latLng.latitude, spot.lng, spot.lat)
                if (d < bestDist) {
                    bestDist = d
                    best = ev.id
                }
            }
        }
        return best
    }

    /**
     * Registers the marker images once per loaded style. For each category in EVENT_ICON_NAMES it
     * looks up the drawables radar_icon_<cat>, radar_icon_<cat>_on and radar_icon_<cat>_off, and
     * stores each under the name <cat>, <cat>_on or <cat>_off.
     */
    private fun ensureEventIcons(style: Style) {
        if (iconsReady) return
        val res = appContext.resources
        val pkg = appContext.packageName
        for (cat in EVENT_ICON_NAMES) {
            val variants = listOf("", "_on", "_off")
            for (v in variants) {
                val id = res.getIdentifier("radar_icon_$cat$v", "drawable", pkg)
                // getIdentifier returns 0 for a missing drawable. Such variants, and bitmaps that
                // fail to decode, are skipped silently, so a category may end up with only some of
                // its variants.
                if (id == 0) continue
                val bmp = BitmapFactory.decodeResource(res, id) ?: continue
                val name = "$cat$v"
                // An image of the same name is removed first, so the newly decoded bitmap replaces
                // it.
                if (style.getImage(name) != null) {
                    style.removeImage(name)
                }
                style.addImage(name, bmp)
            }
        }
        // Set even if no drawable was found, so the lookup runs once per style load and not on
        // every apply.
        iconsReady = true
    }

    /**
     * Takes latitude first, unlike the (lng, lat) pairs stored in fields. It returns null instead
     * of throwing when isValidMapCoord rejects the pair or LatLng construction fails.
     */
    private fun safeLatLng(lat: Double, lng: Double): LatLng? {
        if (!isValidMapCoord(lng, lat)) return null
        return runCatching { LatLng(lat, lng) }.getOrNull()
    }

    /**
     * A null, NaN or infinite zoom becomes the fallback, and the result is clamped to 8.5..19. For
     * example, null with the default gives 12.0, and a fitted 20.3 gives 19.0.
     */
    private fun finiteZoom(value: Double?, fallback: Double = 12.0): Double {
        val v = value?.takeIf { it.isFinite() } ?: fallback
        return v.coerceIn(8.5, 19.0)
    }

    /** Камера сверху на центр города; зум подбирается по bbox, если он задан. */
    fun frameTopDown(map: MapLibreMap, animate: Boolean = true, durationMs: Int = 850) {
        // The early returns inside this inlined runCatching leave frameTopDown itself. Any
        // exception thrown here is only logged.
        runCatching {
            val cenLl = safeLatLng(center.second, center.first) ?: return
            val w = map.width
            val h = map.height
            // Before layout the view has no size, so a bounds fit cannot be computed. The camera
            // jumps to the center at zoom 12 without animation.
            if (w <= 0f || h <= 0f) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(cenLl, 12.0))
                return
            }
            // The bbox is used only with four values and a non-zero width and height. Otherwise
            // the zoom falls back to 12.
            val zoom = if (bbox.size == 4 && bbox[0] != bbox[2] && bbox[1] != bbox[3]) {
                try {
                    val sw = safeLatLng(bbox[1], bbox[0])
                    val ne = safeLatLng(bbox[3], bbox[2])
                    if (sw == null || ne == null) 12.0
                    else {
                        val b = LatLngBounds.Builder().include(sw).include(ne).build()
                        // Only the fitted zoom is used. The target stays the stored center, not
                        // the middle of the bbox. The padding is left, top, right, bottom, so more
                        // room is kept above and below.
                        val p = map.getCameraForLatLngBounds(b, intArrayOf(36, 130, 36, 110))
                        finiteZoom(p?.zoom)
                    }
                } catch (e: Exception) {
                    12.0
                }
            } else {
                12.0
            }
            val zoomClamped = finiteZoom(zoom)
            // Framing always ends flat and north-up, even in 3D mode. Callers that want tilt call
            // setMode3d afterwards.
            val pos = CameraPosition.Builder()
                .target(cenLl)
                .zoom(zoomClamped)
                .tilt(0.0)
                .bearing(0.0)
                .build()
            val cam = CameraUpdateFactory.newCameraPosition(pos)
            if (animate) map.animateCamera(cam, durationMs) else map.moveCamera(cam)
        }.onFailure { e -> Log.e("CityMap", "frameTopDown: ${e.message}", e) }
    }

    /**
     * Flies to the user at a fixed zoom of 14.8 over 800 ms. Tilt and bearing are kept only in 3D
     * mode, and non-finite values count as 0.
     */
    fun focusUser(lng: Double, lat: Double) {
        val m = map ?: return
        val ll = safeLatLng(lat, lng) ?: return
        runCatching {
            val tilt = m.cameraPosition.tilt.takeIf { it.isFinite() } ?: 0.0
            val bearing = m.cameraPosition.bearing.takeIf { it.isFinite() } ?: 0.0
            val pos = CameraPosition.Builder()
                .target(ll)
                .zoom(14.8)
                .tilt(if (mode3d) tilt else 0.0)
                .bearing(if (mode3d) bearing else 0.0)
                .build()
            m.animateCamera(CameraUpdateFactory.newCameraPosition(pos), 800)
        }.onFailure { e -> Log.e("CityMap", "focusUser: ${e.message}", e) }
    }

    /**
     * Frames an event using its display spots plus the outline points eventAreaFramePoints derives
     * from districtsJson. The mode3d parameter here shadows the field.
     */
    fun focusEvent(event: EventItem?, mode3d: Boolean) {
        val m = map ?: return
        if (event == null) return
        runCatching {
            val spots = event.displaySpots()
            val latLngs = ArrayList<LatLng>(spots.size + 8)
            for (spot in spots) {
                safeLatLng(spot.lat, spot.lng)?.let { latLngs.add(it) }
            }
            val frame = eventAreaFramePoints(event, districtsJson)
            for ((lng, lat) in frame) {
                safeLatLng(lat, lng)?.let { latLngs.add(it) }
            }
            // Nothing to show when no spot or frame point has a valid coordinate.
            if (latLngs.isEmpty()) return

            // In 2D the camera is forced flat. In 3D the current tilt is kept, with non-finite
            // values replaced by 0.
            val tilt = (if (mode3d) m.cameraPosition.tilt else 0.0).takeIf { it.isFinite() } ?: 0.0
            val bearing = (if (mode3d) m.cameraPosition.bearing else 0.0).takeIf { it.isFinite() } ?: 0.0
            // A single point cannot define bounds, and a view without a size cannot be fitted.
            // Either case centers on the first point at zoom 13.8.
            if (latLngs.size < 2 || m.width <= 0f || m.height <= 0f) {
                val zoom = NEWS_OPEN_ZOOM
                val pos = CameraPosition.Builder()
                    .target(latLngs.first())
                    .zoom(zoom)
                    .tilt(tilt)
                    .bearing(bearing)
                    .build()
                m.animateCamera(CameraUpdateFactory.newCameraPosition(pos), 700)
                return
            }

            val bounds = LatLngBounds.Builder().apply { latLngs.forEach { include(it) } }.build()
            // Снизу отступ больше, чем с остальных сторон.
            val pad = intArrayOf(120, 120, 120, 280)
            // If the fit throws, camera is null, so the target falls back to the first point and
            // the zoom to 13.8.
            val camera = try { m.getCameraForLatLngBounds(bounds, pad) } catch (e: Exception) { null }
            val target = camera?.target ?: latLngs.first()
            var zoom = finiteZoom(camera?.zoom, NEWS_OPEN_ZOOM)
            // The cap means a small event is never shown closer than a single-point event. For
            // example, a fitted 16.2 becomes 13.8, while 11.0 stays 11.0.
            zoom = zoom.coerceAtMost(NEWS_OPEN_ZOOM)
            val pos = CameraPosition.Builder()
                .target(target)
                .zoom(zoom)
                .tilt(tilt)
                .bearing(bearing)
                .build()
            m.animateCamera(CameraUpdateFactory.newCameraPosition(pos), 750)
        }.onFailure { e -> Log.e("CityMap", "focusEvent: ${e.message}", e) }
    }

    /**
     * Switches between flat and tilted viewing. It toggles tilt, rotate and compass, swaps 2D and
     * 3D building layers, and, if moveCamera is set, moves the camera instantly.
     */
    fun setMode3d(enabled: Boolean, moveCamera: Boolean = true) {
        val m = map ?: return
        runCatching {
            mode3d = enabled
            m.uiSettings.isTiltGesturesEnabled = enabled
            m.uiSettings.isRotateGesturesEnabled = enabled
            m.uiSettings.isCompassEnabled = enabled
            val style = m.style
            if (style != null) {
                // The dark flag comes from the loaded style URL, not from the darkTheme field, so
                // the building color matches the style actually on screen.
                ensureCityDetail(style, darkTheme = loadedStyle?.contains("dark") == true, mode3d = enabled)
            }
            if (!moveCamera) return@runCatching
            val cur = m.cameraPosition
            val cenLl = safeLatLng(center.second, center.first) ?: return@runCatching
            val zoom = finiteZoom(cur.zoom, 12.0)
            val bearing = cur.bearing.takeIf { it.isFinite() } ?: 0.0
            val tilt = cur.tilt.takeIf { it.isFinite() } ?: 0.0
            if (!enabled) {
                // Leaving 3D: a camera that is already flat and north-up is not touched.
                if (tilt == 0.0 && bearing == 0.0) return@runCatching
                m.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(cur.target ?: cenLl)
                            .zoom(zoom)
                            .tilt(0.0)
                            .bearing(0.0)
                            .build(),
                    ),
                )
            } else {
                // Entering 3D: a camera tilted 50° or more is left alone. Otherwise it tilts to
                // 55° and zooms to at least 15.5. For example, zoom 13 becomes 15.5, and 16.4
                // stays 16.4.
                if (tilt >= 50.0) return@runCatching
                m.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(cur.target ?: cenLl)
                            .zoom(zoom.coerceAtLeast(15.5))
                            .tilt(55.0)
                            .bearing(bearing)
                            .build(),
                    ),
                )
            }
        }.onFailure { e -> Log.e("CityMap", "setMode3d: ${e.message}", e) }
    }

    /**
     * Event id → marker scale factor while a size animation runs. It is handed to eventsGeoJson on
     * each frame.
     */
    private val sizeOverrides = HashMap<Int, Float>()
    /**
     * Each animation takes a new value. A running tick that sees a different value stops, so only
     * the newest animation ever updates the map.
     */
    private var sizeAnimToken = 0
    /**
     * Main-looper handler that runs marker animation frames and the delayed reframe after a style
     * load.
     */
    val sizeHandler = Handler(Looper.getMainLooper())

    /**
     * Stores all inputs, animates a change of selection, then either requests a new style, whose
     * callback does the setup and framing, or updates the loaded style directly. Framing happens
     * on the first valid center, on forceFrame, or when the city's bbox or center changes.
     */
    fun apply(
        styleFile: File?,
        mapCenter: Pair<Double, Double>,
        mapBbox: List<Double>,
        darkTheme: Boolean,
        mode3d: Boolean,
        districtsJson: String,
        transitJson: String,
        events: List<EventItem>,
        seenIds: Set<Int>,
        places: List<PlaceItem>,
        showAreas: Boolean,
        showNewsAreas: Boolean = true,
        roadMarkStyle: RoadMarkStyle = RoadMarkStyle.DASH,
        showBus: Boolean,
        hiddenRoutes: Set<String>,
        hiddenDistricts: Set<String>,
        userPoint: Pair<Double, Double>?,
        focusId: Int?,
        forceFrame: Boolean,
    ) {
        val m = map ?: return
        // Computed from the old fields before they are overwritten. It is true only if a bbox
        // existed before, or a valid center had already been framed, and the new bbox or center
        // differs from the old one.
        val bboxChanged = (this.bbox.size == 4 || isValidMapCoord(this.center.first, this.center.second) && framedOnce) &&
            !(this.bbox == mapBbox && this.center == mapCenter)
        // True on the call that first brings a valid city center after an invalid one.
        val centerJustValid = isValidMapCoord(mapCenter.first, mapCenter.second) &&
            !isValidMapCoord(this.center.first, this.center.second)
        val sceneChanged = bboxChanged || centerJustValid
        // All fields are written before the style work below, because the style callback and
        // setMode3d read them through this.
        this.mode3d = mode3d
        this.center = mapCenter
        this.bbox = mapBbox
        this.darkTheme = darkTheme
        this.districtsJson = districtsJson
        this.transitJson = transitJson
        this.events = events
        this.seenIds = seenIds
        this.places = places
        this.showAreas = showAreas
        this.showNewsAreas = showNewsAreas
        this.roadMarkStyle = roadMarkStyle
        this.showBus = showBus
        this.hiddenRoutes = hiddenRoutes
        this.hiddenDistricts = hiddenDistricts
        this.userPoint = userPoint
        // Compared and saved before the field is replaced, so the previous selection can still be
        // shrunk.
        val focusChanged = this.focusId != focusId
        val prevFocus = this.focusId
        this.focusId = focusId
        // Selecting grows the new marker from 1 to 1.15, and clearing shrinks the previous one
        // back. When switching directly from one event to another, only the new one animates, and
        // the newer token stops any earlier animation. No animation runs on a city change.
        if (focusChanged && !bboxChanged) {
            if (focusId != null) animateMarkerSize(focusId, 1f, 1.15f)
            else if (prevFocus != null) animateMarkerSize(prevFocus, 1.15f, 1f)
        }

        // Framing needs a valid center and is due on first show, when forced, or when the scene
        // changed.
        val needFrame = isValidMapCoord(mapCenter.first, mapCenter.second) &&
            (!framedOnce || forceFrame || sceneChanged)
        // The very first framing is instant. Later ones animate unless this call only made the
        // center valid.
        val animateFrame = framedOnce && (bboxChanged || !centerJustValid)

        val url = if (darkTheme) {
            STYLE_DARK
        } else {
            STYLE_LIGHT
        }
        // A different theme means a different style URL. Loading it discards all sources, layers
        // and images, so everything is rebuilt in the callback.
        if (loadedStyle != url) {
            loadedStyle = url
            iconsReady = false
            styleLoading = true
            runCatching {
                // The callback reads this.* fields, so values from apply calls made during loading
                // are used. forceFrame, sceneChanged, bboxChanged and centerJustValid still come
                // from the call that started the load.
                m.setStyle(url) { s ->
                    runCatching {
                        styleLoading = false
                        ensureEventIcons(s)
                        preferRussianLabels(s)
                        ensureCityDetail(s, this.darkTheme, this.mode3d)
                        addOverlays(s)
                        m.uiSettings.isTiltGesturesEnabled = this.mode3d
                        m.uiSettings.isRotateGesturesEnabled = this.mode3d
                        m.uiSettings.isCompassEnabled = this.mode3d
                        val frameOk = isValidMapCoord(this.center.first, this.center.second)
                        // The same test as needFrame, but run against the center stored when the
                        // style finished loading.
                        if (frameOk && (!framedOnce || forceFrame || sceneChanged)) {
                            m.cancelTransitions()
                            frameTopDown(
                                m,
                                animate = framedOnce && (bboxChanged || !centerJustValid),
                                durationMs = if (bboxChanged) 1000 else 700,
                            )
                            framedOnce = true
                            // After a first or forced framing, a second pass runs 500 ms later. In
                            // 2D it animates top-down again, and in 3D it tilts the camera via
                            // setMode3d(true).
                            if (!sceneChanged) {
                                sizeHandler.postDelayed({
                                    val mm = map ?: return@postDelayed
                                    if (!this.mode3d) frameTopDown(mm, animate = true, durationMs = 650)
                                    else setMode3d(true)
                                }, 500)
                            }
                        } else {
                            // No framing is due, so only the gestures and building layers are
                            // synced and the camera stays put.
                            setMode3d(this.mode3d, moveCamera = false)
                        }
                    }.onFailure { e ->
                        styleLoading = false
                        Log.e("CityMap", "style ready: ${e.message}", e)
                    }
                }
            }.onFailure { e ->
                styleLoading = false
                Log.e("CityMap", "setStyle: ${e.message}", e)
            }
        } else {
            // A style load is in flight. Its callback will apply the fields stored above, so
            // nothing is done here.
            if (styleLoading) return
            runCatching {
                val style = m.style
                if (style != null) {
                    ensureEventIcons(style)
                    ensureCityDetail(style, darkTheme, mode3d)
                    addOverlays(style)
                }
                // When framing, the camera is flattened by frameTopDown itself, so setMode3d only
                // syncs gestures and buildings. Without framing, setMode3d(mode3d) may still move
                // the camera: it flattens in 2D, and in 3D it tilts below 50°.
                if (needFrame) {
                    setMode3d(mode3d, moveCamera = false)
                    m.cancelTransitions()
                    frameTopDown(m, animate = animateFrame, durationMs = if (bboxChanged) 1000 else 800)
                    framedOnce = true
                } else {
                    setMode3d(mode3d)
                }
            }.onFailure { e -> Log.e("CityMap", "apply overlays: ${e.message}", e) }
        }
    }

    /**
     * Points the text of the listed style label layers at name:ru, then name:nonlatin, then name,
     * whichever exists first. Layer ids absent from the style are skipped.
     */
    private fun preferRussianLabels(style: Style) {
        val labelName = Expression.coalesce(Expression.get("name:ru"), Expression.get("name:nonlatin"), Expression.get("name"))
        val labelLayers = listOf(
            "highway-name-path", "highway-name-minor", "highway-name-major", "waterway_line_label",
            "water_name_point_label", "water_name_line_label", "poi_r20", "poi_r7", "poi_r1", "poi_transit",
            "airport", "label_other", "label_village", "label_town", "label_state", "label_city",
            "label_city_capital", "label_country_3", "label_country_2", "label_country_1",
        )
        for (id in labelLayers) style.getLayer(id)?.setProperties(PropertyFactory.textField(labelName))
    }

    /** Свои слои зданий (2D/3D) и номеров домов поверх источника openmaptiles. */
    private fun ensureCityDetail(style: Style, darkTheme: Boolean, mode3d: Boolean) {
        // Styles without a source named openmaptiles get no building or house-number changes.
        if (style.getSource("openmaptiles") == null) return
        val buildingColor = Color.parseColor(if (darkTheme) "#4A5360" else "#BDB5A8")
        // The style's own building layers follow the mode: the flat one is shown only in 2D, and
        // the extruded one only in 3D, recolored.
        style.getLayer("building")?.setProperties(
            PropertyFactory.visibility(if (mode3d) Property.NONE else Property.VISIBLE),
        )
        style.getLayer("building-3d")?.setProperties(
            PropertyFactory.visibility(if (mode3d) Property.VISIBLE else Property.NONE),
            PropertyFactory.fillExtrusionOpacity(0.95f),
            PropertyFactory.fillExtrusionColor(buildingColor),
        )
        // Created once per style. It goes beneath the first of these layers that exists, so
        // buildings stay under labels and extrusions. With none present, it goes on top.
        if (style.getLayer("radar-building-2d") == null) {
            val b2 = FillLayer("radar-building-2d", "openmaptiles").withProperties(
                PropertyFactory.fillColor(buildingColor),
                PropertyFactory.fillOpacity(0.92f),
            )
            b2.sourceLayer = "building"
            b2.minZoom = 13f
            val beforeId = listOf("building-3d", "housenumber", "radar-housenumber", "road_label")
                .firstOrNull { style.getLayer(it) != null }
            if (beforeId != null) style.addLayerBelow(b2, beforeId) else style.addLayer(b2)
        }
        // Runs every call, so a mode switch or recolor reaches the layer created earlier.
        style.getLayer("radar-building-2d")?.setProperties(
            PropertyFactory.visibility(if (mode3d) Property.NONE else Property.VISIBLE),
            PropertyFactory.fillColor(buildingColor),
        )
        // Extrusion height and base come from render_height and render_min_height. A missing value
        // becomes 0, which gives a flat footprint rather than a failure.
        if (style.getLayer("radar-building-3d") == null) {
            val b3 = FillExtrusionLayer("radar-building-3d", "openmaptiles").withProperties(
                PropertyFactory.fillExtrusionColor(buildingColor),
                PropertyFactory.fillExtrusionHeight(
                    Expression.coalesce(
                        Expression.toNumber(Expression.get("render_height")),
                        Expression.literal(0f),
                    ),
                ),
                PropertyFactory.fillExtrusionBase(
                    Expression.coalesce(
                        Expression.toNumber(Expression.get("render_min_height")),
                        Expression.literal(0f),
                    ),
                ),
                PropertyFactory.fillExtrusionOpacity(0.95f),
            )
            b3.sourceLayer = "building"
            b3.minZoom = 14f
            style.addLayer(b3)
        }
        style.getLayer("radar-building-3d")?.setProperties(
            PropertyFactory.visibility(if (mode3d) Property.VISIBLE else Property.NONE),
            PropertyFactory.fillExtrusionColor(buildingColor),
        )
        // Its colors are fixed when the layer is created. Because a theme change always loads
        // another style URL, the layer is rebuilt with the new theme's colors.
        if (style.getLayer("radar-housenumber") == null) {
            val hn = SymbolLayer("radar-housenumber", "openmaptiles").withProperties(
                PropertyFactory.textField(Expression.get("housenumber")),
                PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                PropertyFactory.textSize(
                    Expression.interpolate(
                        Expression.linear(),
                        Expression.zoom(),
                        Expression.literal(14.5),
                        Expression.literal(11f),
                        Expression.literal(16),
                        Expression.literal(13f),
                        Expression.literal(18),
                        Expression.literal(15f),
                    ),
                ),
                PropertyFactory.textColor(Color.parseColor(if (darkTheme) "#F4F7FB" else "#1C2430")),
                PropertyFactory.textHaloColor(if (darkTheme) Color.parseColor("#0B0E12") else Color.WHITE),
                PropertyFactory.textHaloWidth(1.8f),
                PropertyFactory.textAllowOverlap(false),
            )
            hn.sourceLayer = "housenumber"
            hn.minZoom = 14.5f
            style.addLayer(hn)
        }
    }

    /**
     * Rewrites every overlay source from the stored fields on each call. The layers that read
     * those sources are created only once per style, the first time district-fill is missing.
     */
    private fun addOverlays(style: Style) {
        // Switched-off overlays get an empty collection instead of losing their source, so their
        // layers stay in place and simply draw nothing.
        val emptyFc = """{"type":"FeatureCollection","features":[]}"""
        val districtsSrc = if (showAreas) {
            districtsVisible(districtsJson.ifBlank { emptyFc }, hiddenDistricts)
        } else {
            emptyFc
        }
        put(style, DISTRICTS, districtsSrc)
        put(style, TRANSIT, if (showBus) transitWithColors(transitJson, hiddenRoutes) else emptyFc)
        put(style, ROADS, roadsGeoJson(events, seenIds, focusId, roadMarkStyle))
        put(style, EVENT_AREAS, if (showNewsAreas) eventAreasGeoJson(events, seenIds, districtsJson, focusId) else emptyFc)
        put(style, DETOUR, detourGeoJson(events, seenIds, focusId))
        put(style, EVENTS, eventsGeoJson(events, seenIds, focusId, sizeOverrides))
        put(style, PLACES, placesGeoJson(places))
        // The user-here source holds either one point or nothing, built by userPointJson.
        put(style, USER, userPointJson(userPoint))

        // The halo is added before the dot so the dot draws over it. Both are added ahead of the
        // other overlays in the first pass, so they sit beneath them.
        if (style.getLayer("user-dot") == null) {
            style.addLayer(
                CircleLayer("user-halo", USER).withProperties(
                    PropertyFactory.circleRadius(16f),
                    PropertyFactory.circleColor(Color.parseColor("#332F6BFF")),
                    PropertyFactory.circleStrokeWidth(0f),
                ),
            )
            style.addLayer(
                CircleLayer("user-dot", USER).withProperties(
                    PropertyFactory.circleRadius(6.5f),
                    PropertyFactory.circleColor(Color.parseColor("#2F6BFF")),
                    PropertyFactory.circleStrokeWidth(2.5f),
                    PropertyFactory.circleStrokeColor(Color.WHITE),
                ),
            )
        }
        // Остальные слои добавляются один раз; округа — ниже точек событий.
        if (style.getLayer("district-fill") == null) {
            // Each district uses its own color property, with a fixed fallback when the property
            // is missing.
            style.addLayer(
                FillLayer("district-fill", DISTRICTS).withProperties(
                    PropertyFactory.fillColor(
                        Expression.toColor(Expression.coalesce(Expression.get("color"), Expression.literal("#7eb6ff"))),
                    ),
                    PropertyFactory.fillOpacity(0.18f),
                ),
            )
            // District outlines share the color expression with the fill.
            style.addLayer(
                LineLayer("district-line", DISTRICTS).withProperties(
                    PropertyFactory.lineColor(
                        Expression.toColor(Expression.coalesce(Expression.get("color"), Expression.literal("#7eb6ff"))),
                    ),
                    PropertyFactory.lineWidth(2f),
                ),
            )
            // Маршруты автобусов: цвет из свойства color, подпись — ref или name.
            // line-offset разводит параллельные маршруты по полю lane, чтобы на одной улице они не сливались.
            style.addLayer(
                LineLayer("bus-lines", TRANSIT).withProperties(
                    PropertyFactory.lineColor(
                        Expression.toColor(Expression.coalesce(Expression.get("color"), Expression.literal("#3949AB"))),
                    ),
                    // Цвет не единственная метка: выделенный маршрут — заметно толще.
                    PropertyFactory.lineWidth(
                        Expression.match(
                            Expression.get("hit"),
                            Expression.literal(1), Expression.literal(4.2f),
                            Expression.literal(2.6f),
                        ),
                    ),
                    PropertyFactory.lineOffset(
                        Expression.product(
                            Expression.toNumber(Expression.coalesce(Expression.get("lane"), Expression.literal(0))),
                            Expression.literal(6.5f),
                        ),
                    ),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineOpacity(0.92f),
                ).withFilter(Expression.eq(Expression.get("kind"), Expression.literal("route"))),
            )
            // Направление на каждой линии — стрелки вдоль неё.
            style.addLayer(
                SymbolLayer("bus-arrows", TRANSIT).withProperties(
                    PropertyFactory.textField("›"),
                    PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                    PropertyFactory.textSize(18f),
                    // Светлая стрелка с тёмным ореолом — читается и на тёплых, и на холодных линиях.
                    PropertyFactory.textColor(Color.parseColor("#FFF8E7")),
                    PropertyFactory.textHaloColor(Color.parseColor("#0C1014")),
                    PropertyFactory.textHaloWidth(1.4f),
                    PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                    PropertyFactory.symbolSpacing(160f),
                    PropertyFactory.textRotationAlignment(Property.TEXT_ROTATION_ALIGNMENT_MAP),
                    PropertyFactory.textKeepUpright(false),
                    PropertyFactory.textAllowOverlap(true),
                    PropertyFactory.textIgnorePlacement(true),
                ).withFilter(Expression.eq(Expression.get("kind"), Expression.literal("route"))),
            )
            // Text size grows linearly from 10 at zoom 12 to 13 at zoom 16. For example, zoom 14
            // gives 11.5.
            style.addLayer(
                SymbolLayer("bus-labels", TRANSIT).withProperties(
                    PropertyFactory.textField(Expression.coalesce(Expression.get("ref"), Expression.get("name"))),
                    PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                    PropertyFactory.textSize(
                        Expression.interpolate(
                            Expression.linear(),
                            Expression.zoom(),
                            Expression.literal(12),
                            Expression.literal(10f),
                            Expression.literal(16),
                            Expression.literal(13f),
                        ),
                    ),
                    PropertyFactory.textColor(Color.parseColor("#1B2430")),
                    PropertyFactory.textHaloColor(Color.WHITE),
                    PropertyFactory.textHaloWidth(1.8f),
                    PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                    // Подпись идёт вдоль линии; при наложении лишние подписи скрываются.
                    PropertyFactory.textAllowOverlap(false),
                    PropertyFactory.textIgnorePlacement(false),
                ).withFilter(Expression.eq(Expression.get("kind"), Expression.literal("route"))),
            )
            // Остановки — маленькие точки, видны с zoom 13.
            style.addLayer(
                CircleLayer("bus-stops", TRANSIT).withProperties(
                    PropertyFactory.circleRadius(3f),
                    PropertyFactory.circleColor(Color.parseColor("#3949AB")),
                    PropertyFactory.circleOpacity(0.9f),
                    PropertyFactory.circleStrokeWidth(1f),
                    PropertyFactory.circleStrokeColor(Color.WHITE),
                ).withFilter(Expression.eq(Expression.get("kind"), Expression.literal("stop"))).apply {
                    // Set on the layer itself, so stops are hidden below zoom 13 whatever the
                    // feature data says.
                    minZoom = 13f
                },
            )
            // Участки дорог под событием — линия вдоль улицы, вид задаёт applyRoadSpanLineStyle.
            style.addLayer(
                LineLayer("road-lines-span", ROADS).withProperties(
                    PropertyFactory.lineColor(Expression.toColor(Expression.get("color"))),
                    PropertyFactory.lineWidth(3.2f),
                    PropertyFactory.lineOpacity(
                        Expression.match(
                            Expression.get("seen"),
                            Expression.literal(1),
                            Expression.literal(0.68f),
                            Expression.literal(0.92f),
                        ),
                    ),
                    PropertyFactory.lineDasharray(arrayOf(2.2f, 1.4f)),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                ).withFilter(Expression.eq(Expression.get("kind"), Expression.literal("span"))),
            )
            // Closures draw as a wide, faint band drawn above the span lines, and only for
            // features of kind closure.
            style.addLayer(
                LineLayer("road-lines", ROADS).withProperties(
                    PropertyFactory.lineColor(Color.parseColor("#E85D4C")),
                    PropertyFactory.lineWidth(6f),
                    PropertyFactory.lineOpacity(0.35f),
                ).withFilter(Expression.eq(Expression.get("kind"), Expression.literal("closure"))),
            )
            // Place areas are a faint fill, and place centers are a white-ringed dot. Both take
            // the feature's own color.
            style.addLayer(
                FillLayer("place-fill", PLACES).withProperties(
                    PropertyFactory.fillColor(Expression.toColor(Expression.get("color"))),
                    PropertyFactory.fillOpacity(0.16f),
                ).withFilter(Expression.eq(Expression.get("kind"), Expression.literal("area"))),
            )
            // Only features of kind center draw as dots here.
            style.addLayer(
                CircleLayer("place-dot", PLACES).withProperties(
                    PropertyFactory.circleRadius(6.5f),
                    PropertyFactory.circleColor(Expression.toColor(Expression.get("color"))),
                    PropertyFactory.circleStrokeWidth(2.5f),
                    PropertyFactory.circleStrokeColor(Color.WHITE),
                ).withFilter(Expression.eq(Expression.get("kind"), Expression.literal("center"))),
            )

            // Зона события: сначала заливка, потом граница; просмотренные — серым.
            val fillColor = Expression.toColor(
                Expression.match(
                    Expression.get("paint"),
                    Expression.literal("seen"),
                    Expression.literal("#9AA3AD"),
                    Expression.get("color"),
                ),
            )
            // Fill opacity depends on paint: on gives 0.42, fresh gives 0.16, and any other value
            // gives 0.08. Nothing is drawn below zoom 11.5.
            val areaFill = FillLayer("event-area-fill", EVENT_AREAS).withProperties(
                PropertyFactory.fillColor(fillColor),
                PropertyFactory.fillOpacity(
                    Expression.match(
                        Expression.get("paint"),
                        Expression.literal("on"),
                        Expression.literal(0.42f),
                        Expression.literal("fresh"),
                        Expression.literal(0.16f),
                        Expression.literal(0.08f),
                    ),
                ),
            ).apply { minZoom = NEWS_LAYER_MIN_ZOOM }
            style.addLayer(areaFill)
            // Граница зоны; у выбранного события толще и плотнее, объезды не обводятся.
            val areaLine = LineLayer("event-area-line", EVENT_AREAS).withProperties(
                PropertyFactory.lineColor(fillColor),
                PropertyFactory.lineWidth(
                    Expression.match(
                        Expression.get("paint"),
                        Expression.literal("on"),
                        Expression.literal(3.4f),
                        Expression.literal("fresh"),
                        Expression.literal(1.6f),
                        Expression.literal(1.0f),
                    ),
                ),
                PropertyFactory.lineOpacity(
                    Expression.match(
                        Expression.get("paint"),
                        Expression.literal("on"),
                        Expression.literal(0.95f),
                        Expression.literal("fresh"),
                        Expression.literal(0.55f),
                        Expression.literal(0.22f),
                    ),
                ),
            ).apply { minZoom = NEWS_LAYER_MIN_ZOOM; setFilter(Expression.neq(Expression.get("kind"), Expression.literal("detour"))) }
            // Added after the fill so the border draws over it.
            style.addLayer(areaLine)

            // Объезд: белая обводка, линия цвета события, подпись и точки начала и конца.
            val detourColor = Expression.match(
                Expression.get("paint"),
                Expression.literal("seen"), Expression.toColor(Expression.literal("#9AA3AD")),
                Expression.toColor(Expression.get("color")),
            )
            // Светлая обводка под линией объезда — чтобы она читалась на любом фоне.
            val casing = LineLayer("detour-casing", DETOUR).withProperties(
                PropertyFactory.lineColor(Color.WHITE),
                PropertyFactory.lineWidth(
                    Expression.match(Expression.get("paint"), Expression.literal("on"), Expression.literal(6.4f),
                        Expression.literal("fresh"), Expression.literal(4.6f), Expression.literal(0f)),
                ),
                PropertyFactory.lineOpacity(
                    Expression.match(Expression.get("paint"), Expression.literal("on"), Expression.literal(0.95f),
                        Expression.literal("fresh"), Expression.literal(0.75f), Expression.literal(0f)),
                ),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            ).apply { minZoom = NEWS_LAYER_MIN_ZOOM; setFilter(Expression.eq(Expression.get("kind"), Expression.literal("line"))) }
            // For paint values other than on or fresh, the casing width and opacity are 0, so
            // those detours have no white outline.
            style.addLayer(casing)
            // The core line draws above its casing. It is widest and fully opaque for the selected
            // event.
            val core = LineLayer("detour-core", DETOUR).withProperties(
                PropertyFactory.lineColor(detourColor),
                PropertyFactory.lineWidth(
                    Expression.match(Expression.get("paint"), Expression.literal("on"), Expression.literal(3.4f),
                        Expression.literal("fresh"), Expression.literal(2.6f), Expression.literal(2.0f)),
                ),
                PropertyFactory.lineOpacity(
                    Expression.match(Expression.get("paint"), Expression.literal("on"), Expression.literal(1.0f),
                        Expression.literal("fresh"), Expression.literal(0.9f), Expression.literal(0.5f)),
                ),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            ).apply { minZoom = NEWS_LAYER_MIN_ZOOM; setFilter(Expression.eq(Expression.get("kind"), Expression.literal("line"))) }
            // Core width runs from 3.4 for on to 2.0 for any paint that is not fresh.
            style.addLayer(core)
            // Подпись вдоль линии объезда — только у выбранного события.
            val detourLabel = SymbolLayer("detour-label", DETOUR).withProperties(
                PropertyFactory.textField(Expression.get("label")),
                PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                PropertyFactory.textSize(13f),
                PropertyFactory.textColor(Color.parseColor("#1B2430")),
                PropertyFactory.textHaloColor(Color.WHITE),
                PropertyFactory.textHaloWidth(2f),
                PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                PropertyFactory.symbolSpacing(420f),
                PropertyFactory.textRotationAlignment(Property.TEXT_ROTATION_ALIGNMENT_MAP),
                PropertyFactory.textKeepUpright(true),
                PropertyFactory.textAllowOverlap(false),
                PropertyFactory.textIgnorePlacement(false),
            )
            // All three conditions must hold: a line feature, the selected event, and a label that
            // is not empty.
            detourLabel.setFilter(
                Expression.all(
                    Expression.eq(Expression.get("kind"), Expression.literal("line")),
                    Expression.eq(Expression.get("paint"), Expression.literal("on")),
                    Expression.neq(Expression.get("label"), Expression.literal("")),
                ),
            )
            // Detour labels and dots share the 11.5 minimum zoom with the other detour layers.
            detourLabel.minZoom = NEWS_LAYER_MIN_ZOOM
            style.addLayer(detourLabel)
            // Конец объезда — залитый кружок цвета события.
            val endDot = CircleLayer("detour-end", DETOUR).withProperties(
                PropertyFactory.circleRadius(Expression.match(Expression.get("paint"), Expression.literal("on"), Expression.literal(7f), Expression.literal(5f))),
                PropertyFactory.circleColor(detourColor),
                PropertyFactory.circleStrokeWidth(2.5f),
                PropertyFactory.circleStrokeColor(Color.WHITE),
            ).apply { setFilter(Expression.eq(Expression.get("kind"), Expression.literal("end"))); minZoom = NEWS_LAYER_MIN_ZOOM }
            // The end dot is larger for the selected event: radius 7 against 5.
            style.addLayer(endDot)
            // Начало объезда — белый кружок с обводкой цвета события.
            val startDot = CircleLayer("detour-start", DETOUR).withProperties(
                PropertyFactory.circleRadius(Expression.match(Expression.get("paint"), Expression.literal("on"), Expression.literal(6.5f), Expression.literal(4.5f))),
                PropertyFactory.circleColor(Color.WHITE),
                PropertyFactory.circleStrokeWidth(2.5f),
                PropertyFactory.circleStrokeColor(detourColor),
            ).apply { setFilter(Expression.eq(Expression.get("kind"), Expression.literal("start"))); minZoom = NEWS_LAYER_MIN_ZOOM }
            // The start dot is drawn after the end dot, so where the two overlap the start dot is
            // on top.
            style.addLayer(startDot)
            // Start and end labels sit above their dots. Because overlap and placement are
            // ignored, they always show for the selected event.
            val endLabel = SymbolLayer("detour-ends", DETOUR).withProperties(
                PropertyFactory.textField(Expression.get("label")),
                PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                PropertyFactory.textSize(13f),
                PropertyFactory.textColor(Color.parseColor("#1B2430")),
                PropertyFactory.textHaloColor(Color.WHITE),
                PropertyFactory.textHaloWidth(2f),
                PropertyFactory.textAnchor(Property.TEXT_ANCHOR_BOTTOM),
                // Подпись — над своей точкой.
                PropertyFactory.textOffset(arrayOf(0f, -0.8f)),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true),
            )
            endLabel.setFilter(
                Expression.all(
                    Expression.any(
                        Expression.eq(Expression.get("kind"), Expression.literal("start")),
                        Expression.eq(Expression.get("kind"), Expression.literal("end")),
                    ),
                    Expression.eq(Expression.get("paint"), Expression.literal("on")),
                ),
            )
            endLabel.minZoom = NEWS_LAYER_MIN_ZOOM
            style.addLayer(endLabel)
            // Icon scale grows with zoom on a 1.5 exponential curve. It is 0.7 up to zoom 12 and
            // reaches 3.4 at zoom 19.
            val dotSize = Expression.interpolate(
                Expression.exponential(1.5f), Expression.zoom(),
                Expression.stop(8.5f, 0.7f), Expression.stop(12f, 0.7f), Expression.stop(14f, 1.1f),
                Expression.stop(16f, 1.8f), Expression.stop(18f, 2.8f), Expression.stop(19f, 3.4f),
            )
            // Seen markers are about 70% of the normal size at each stop. For example, zoom 16
            // gives 1.26 against 1.8.
            val dotSizeSeen = Expression.interpolate(
                Expression.exponential(1.5f), Expression.zoom(),
                Expression.stop(8.5f, 0.5f), Expression.stop(12f, 0.5f), Expression.stop(14f, 0.77f),
                Expression.stop(16f, 1.26f), Expression.stop(18f, 1.96f), Expression.stop(19f, 2.38f),
            )
            // detail >= 0.5 — точки, видимые только с zoom 11.5.
            val lowDetail = Expression.lt(Expression.toNumber(Expression.get("detail")), Expression.literal(0.5f))
            // The detail and glow tests split the events into four layers. A feature with numeric
            // detail and glow matches exactly one of them.
            val highDetail = Expression.gte(Expression.toNumber(Expression.get("detail")), Expression.literal(0.5f))
            // glow < 0.5 — уже просмотренные события: меньше и с серым ореолом.
            val glowLow = Expression.lt(Expression.toNumber(Expression.get("glow")), Expression.literal(0.5f))
            // A glow of 0.5 or more goes to the colored layers.
            val glowHigh = Expression.gte(Expression.toNumber(Expression.get("glow")), Expression.literal(0.5f))
            // Seen, low-detail markers draw first, so unseen markers are drawn over them. A
            // feature without an icon property falls back to the image named pin.
            style.addLayer(
                SymbolLayer("event-dots-seen", EVENTS).withProperties(
                    PropertyFactory.iconImage(Expression.coalesce(Expression.get("icon"), Expression.literal("pin"))),
                    PropertyFactory.iconSize(dotSizeSeen),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconHaloColor(Expression.literal("#9AA5B1")),
                    PropertyFactory.iconHaloWidth(0.7f),
                ).apply { setFilter(Expression.all(glowLow, lowDetail)) },
            )
            // Ореол непросмотренной точки — цвет события; при glow = 2 он шире.
            style.addLayer(
                SymbolLayer("event-dots", EVENTS).withProperties(
                    PropertyFactory.iconImage(Expression.coalesce(Expression.get("icon"), Expression.literal("pin"))),
                    PropertyFactory.iconSize(dotSize),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconHaloColor(Expression.get("color")),
                    PropertyFactory.iconHaloWidth(
                        Expression.match(
                            Expression.get("glow"),
                            Expression.literal(2),
                            Expression.literal(2.4f),
                            Expression.literal(1.5f),
                        ),
                    ),
                ).apply {
                    // The halo transition lasts 260 ms, so a change of glow widens or narrows the
                    // halo smoothly instead of jumping.
                    setFilter(Expression.all(glowHigh, lowDetail))
                    iconHaloWidthTransition = TransitionOptions(260, 0)
                },
            )
            // Detail markers appear only from zoom 11.5.
            style.addLayer(
                SymbolLayer("event-dots-seen-detail", EVENTS).withProperties(
                    PropertyFactory.iconImage(Expression.coalesce(Expression.get("icon"), Expression.literal("pin"))),
                    PropertyFactory.iconSize(dotSizeSeen),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconHaloColor(Expression.literal("#9AA5B1")),
                    PropertyFactory.iconHaloWidth(0.7f),
                ).apply { setFilter(Expression.all(glowLow, highDetail)); minZoom = NEWS_LAYER_MIN_ZOOM },
            )
            // Unseen detail markers keep a fixed halo width of 1.5 regardless of glow.
            style.addLayer(
                SymbolLayer("event-dots-detail", EVENTS).withProperties(
                    PropertyFactory.iconImage(Expression.coalesce(Expression.get("icon"), Expression.literal("pin"))),
                    PropertyFactory.iconSize(dotSize),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconHaloColor(Expression.get("color")),
                    PropertyFactory.iconHaloWidth(1.5f),
                ).apply { setFilter(Expression.all(glowHigh, highDetail)); minZoom = NEWS_LAYER_MIN_ZOOM },
            )
            // The badge draws above all marker layers, offset below the marker's anchor. It shows
            // only for low-detail features whose citizen property equals 1.
            style.addLayer(
                SymbolLayer("citizen-badge", EVENTS).withProperties(
                    PropertyFactory.iconImage(Expression.literal("citizen")),
                    PropertyFactory.iconSize(
                        Expression.interpolate(
                            Expression.linear(),
                            Expression.zoom(),
                            Expression.stop(10f, 0.22f),
                            Expression.stop(14f, 0.4f),
                            Expression.stop(17f, 0.55f),
                        ),
                    ),
                    PropertyFactory.iconOffset(Expression.literal(arrayOf(0f, 1.55f))),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                ).apply {
                    setFilter(
                        Expression.all(
                            Expression.eq(Expression.get("citizen"), 1),
                            lowDetail,
                        ),
                    )
                },
            )
        }
        // Runs on every call, so a new roadMarkStyle restyles the span layer even though the layer
        // itself is created only once.
        applyRoadSpanLineStyle(style)
    }

    /**
     * Sets the dash pattern of the road-span layer from roadMarkStyle. SOLID uses a zero gap, so
     * the line never breaks, and DOTS uses short dashes with long gaps.
     */
    private fun applyRoadSpanLineStyle(style: Style) {
        // Before the overlay layers exist there is nothing to restyle.
        val span = style.getLayer("road-lines-span") as? LineLayer ?: return
        val join = arrayOf(
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
        )
        when (roadMarkStyle) {
            RoadMarkStyle.DASH -> span.setProperties(*join, PropertyFactory.lineDasharray(arrayOf(2.2f, 1.4f)))
            RoadMarkStyle.SOLID -> span.setProperties(*join, PropertyFactory.lineDasharray(arrayOf(1f, 0f)))
            RoadMarkStyle.DOTS -> span.setProperties(*join, PropertyFactory.lineDasharray(arrayOf(0.2f, 1.6f)))
            RoadMarkStyle.AREA_ONLY -> span.setProperties(
                *join,
                PropertyFactory.lineDasharray(arrayOf(2.2f, 1.4f)),
            )
        }
    }

    /**
     * Builds GeoJSON with coordinates in [lng, lat] order. A missing or invalid point yields an
     * empty collection, which hides both user layers.
     */
    private fun userPointJson(point: Pair<Double, Double>?): String {
        if (point == null || !isValidMapCoord(point.first, point.second)) {
            return """{"type":"FeatureCollection","features":[]}"""
        }
        val (lng, lat) = point
        return """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":{"type":"Point","coordinates":[$lng,$lat]},"properties":{}}]}"""
    }

    /**
     * The first call per style creates the source, and later calls only replace its data. A
     * failure is logged, so the remaining sources in addOverlays still update.
     */
    private fun put(style: Style, id: String, json: String) {
        runCatching {
            val src = style.getSourceAs<GeoJsonSource>(id)
            if (src == null) style.addSource(GeoJsonSource(id, json)) else src.setGeoJson(json)
        }.onFailure { e -> Log.e("CityMap", "put source $id: ${e.message}", e) }
    }

    /**
     * Scales one event marker from one size to another over 280 ms by rebuilding the events source
     * about every 16 ms.
     */
    private fun animateMarkerSize(id: Int, from: Float, to: Float) {
        // Taking a new token stops any animation already running, and the override it leaves is
        // dropped, so its marker is not kept at an intermediate size.
        val token = ++sizeAnimToken
        val start = SystemClock.uptimeMillis()
        val duration = 280L
        sizeOverrides.clear()
        sizeOverrides[id] = from
        val tick = object : Runnable {
            override fun run() {
                if (token != sizeAnimToken) return
                runCatching {
                    // A style that is reloading or gone ends the animation without drawing and
                    // drops this event's override.
                    if (styleLoading || map?.style == null) {
                        sizeOverrides.remove(id)
                        return
                    }
                    // Progress t runs 0..1 over the duration. Smoothstep easing t²(3−2t) starts
                    // and ends slowly. For example, t = 0.25 gives 0.156, so growing from 1 to
                    // 1.15 yields 1.023.
                    val t = ((SystemClock.uptimeMillis() - start).toFloat() / duration).coerceIn(0f, 1f)
                    val eased = t * t * (3f - 2f * t)
                    sizeOverrides[id] = from + (to - from) * eased
                    // The whole events collection is regenerated each frame with the current
                    // overrides and pushed to the source.
                    val updated = eventsGeoJson(events, seenIds, focusId, sizeOverrides)
                    map?.style?.let { style -> put(style, EVENTS, updated) }
                    if (t < 1f) {
                        sizeHandler.postDelayed(this, 16)
                    } else {
                        // After the last frame the override is removed, and the source is rebuilt
                        // without any overrides.
                        sizeOverrides.remove(id)
                        val final = eventsGeoJson(events, seenIds, focusId)
                        map?.style?.let { style -> put(style, EVENTS, final) }
                    }
                }.onFailure { e ->
                    sizeOverrides.remove(id)
                    Log.e("CityMap", "animateMarkerSize: ${e.message}", e)
                }
            }
        }
        // The first frame runs on the next turn of the main looper, not during this call.
        sizeHandler.post(tick)
    }
}
