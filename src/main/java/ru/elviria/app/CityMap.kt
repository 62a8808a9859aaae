/*
 * Hosts a MapLibre map view inside Compose, ties it to the screen lifecycle and turns taps into
 * callbacks. The view is created once, and MapLibre is initialised on first use; if creation
 * throws, a text message is shown instead. A DisposableEffect drives the view's lifecycle, waits
 * for the map asynchronously, installs the tap handlers and hands the map to a MapHolder.
 * LaunchedEffects then push every change of input to that holder. Callbacks are read through
 * rememberUpdatedState, so handlers registered once still call the newest lambdas.
 */
package ru.elviria.app

import android.util.Log
import android.view.Gravity
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import java.io.File

/** Имена иконок событий. */
val EVENT_ICON_NAMES = listOf(
    "water", "power", "heat", "gas",
    "leak", "road", "pin", "dtp",
    "fire", "collapse", "pit", "cafe", "shop", "park", "play", "weather", "bus",
    "repair", "fine", "check", "notice", "break", "outage", "home",
    "street", "lamp", "trash", "crime", "dog", "school", "med", "leaf",
    "citizen",
)

/**
 * userFly and recenter act as counters: each increase above zero triggers one camera move, and the
 * value zero never does.
 */
@Composable
fun CityMap(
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
    hiddenRoutes: Set<String> = emptySet(),
    hiddenDistricts: Set<String> = emptySet(),
    userPoint: Pair<Double, Double>? = null,
    userFly: Int = 0,
    focusEvent: EventItem?,
    recenter: Int = 0,
    onSelect: (Int) -> Unit,
    onDistrictSelect: (Int) -> Unit = {},
    onBuildingTap: (Double, Double, String?) -> Unit,
    onLongPress: (LatLng) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember keeps one view per composition. MapLibre.getInstance runs only while
    // RadarApp.mapLibreReady is unset. Any throwable yields null, which selects the fallback
    // below.
    val mapView = remember {
        try {
            if (!RadarApp.mapLibreReady) {
                MapLibre.getInstance(context.applicationContext)
                RadarApp.markMapLibreReady()
            }
            MapView(context)
        } catch (t: Throwable) {
            Log.e("CityMap", "MapView create: ${t.message}", t)
            null
        }
    }
    // The holder survives recomposition and is built from the application context. Both effects
    // below and the click handler work through it.
    val holder = remember { MapHolder(context.applicationContext) }

    // The early return leaves no effects registered, so there is nothing to dispose on this path.
    if (mapView == null) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text(
                "Карта временно недоступна.\nПерезапустите приложение.",
                color = Color(if (darkTheme) 0xFFCFD8DC else 0xFF546E7A),
            )
        }
        return
    }

    val lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
    // Коллбэки берутся через rememberUpdatedState, а не через ключи эффекта.
    val currentOnSelect by rememberUpdatedState(onSelect)
    val currentOnDistrictSelect by rememberUpdatedState(onDistrictSelect)
    val currentOnBuildingTap by rememberUpdatedState(onBuildingTap)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val latestArgs by rememberUpdatedState(
        Triple(
            listOf(styleFile, mapCenter, mapBbox, darkTheme, mode3d, districtsJson, transitJson),
            listOf(events, seenIds, places, showAreas, showNewsAreas, roadMarkStyle, showBus, hiddenRoutes, hiddenDistricts, userPoint),
            focusEvent?.id,
        )
    )

    // The effect is keyed on the view and the lifecycle owner, so a new owner removes the old
    // observer and runs onDispose before the effect starts again.
    DisposableEffect(mapView, lifecycleOwner) {
        // This is set only in onDispose. The getMapAsync callback checks it because the map can
        // arrive after the composable has left.
        var destroyed = false
        // Only start, resume, pause and stop are forwarded. The effect calls create and destroy
        // itself, other events are ignored, and exceptions from the view are swallowed.
        val lifecycleListener = LifecycleEventObserver { _, event ->
            try {
                when (event) {
                    Lifecycle.Event.ON_START -> mapView.onStart()
                    Lifecycle.Event.ON_RESUME -> mapView.onResume()
                    Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                    Lifecycle.Event.ON_STOP -> mapView.onStop()
                    else -> {}
                }
            } catch (_: Throwable) { }
        }
        try {
            mapView.onCreate(null)
            lifecycleOwner.lifecycle.addObserver(lifecycleListener)
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                mapView.onStart()
            }
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                mapView.onResume()
            }
            // All map setup waits for this callback; until it runs, the holder has no map.
            mapView.getMapAsync { map ->
                    if (destroyed) return@getMapAsync
                    holder.map = map
                    map.uiSettings.isLogoEnabled = false
                    map.uiSettings.isAttributionEnabled = true
                    map.uiSettings.setAttributionGravity(Gravity.BOTTOM or Gravity.END)
                    map.uiSettings.setAttributionMargins(0, 0, 8, 8)
                    // The camera zoom is limited to the range 8.5 to 19.
                    map.setMinZoomPreference(8.5)
                    map.setMaxZoomPreference(19.0)
                    // Taps are resolved in priority order: event dots and detour features first,
                    // then buildings, then event areas and districts, and finally a bare building
                    // tap with no label. The handler always returns false, so the tap is never
                    // consumed.
                    map.addOnMapClickListener { latLng ->
                        try {
                            val st = map.getStyle() ?: return@addOnMapClickListener false
                            val screen = map.projection.toScreenLocation(latLng)
                            // The layers are checked in list order, and the first rendered feature
                            // with a numeric id wins. Layers missing from the current style are
                            // skipped.
                            val layers = listOf(
                                "event-dots", "event-dots-seen",
                                "event-dots-detail", "event-dots-seen-detail",
                                "detour-core", "detour-casing", "detour-start", "detour-end",
                            )
                            var best: Int? = null
                            for (name in layers) {
                                if (st.getLayer(name) == null) continue
                                val hit = map.queryRenderedFeatures(screen, name).firstOrNull() ?: continue
                                // Features without a numeric "id" are passed over. toInt drops any
                                // fraction.
                                val id = hit.getNumberProperty("id")?.toInt() ?: continue
                                best = id
                                break
                            }
                            // A building hit ends the handler here, so areas and districts under a
                            // building are never reached.
                            if (best == null) {
                            // Either set of layer names is accepted, and only names that exist in
                            // the loaded style are queried.
                            val buildingLayers = listOf(
                                "radar-housenumber", "housenumber",
                                "radar-building-3d", "building-3d",
                                "radar-building-2d", "building",
                            ).filter { st.getLayer(it) != null }
                            if (buildingLayers.isNotEmpty()) {
                                val buildingHit = map.queryRenderedFeatures(screen, *buildingLayers.toTypedArray()).firstOrNull()
                                if (buildingHit != null) {
                                    // The label is the first non-blank trimmed value among these
                                    // keys. For example, a blank housenumber with name "Школа"
                                    // gives "Школа"; if no key matches, the label is null.
                                    val house = listOf("housenumber", "addr_housenumber", "addr:housenumber", "name")
                                        .firstNotNullOfOrNull { key -> buildingHit.getStringProperty(key)?.trim()?.takeIf { it.isNotBlank() } }
                                    Log.d("RadarTap", "mapTap building house=$house")
                                    // Longitude comes before latitude, matching the order the
                                    // bare-tap branch below uses.
                                    currentOnBuildingTap(latLng.longitude, latLng.latitude, house)
                                    return@addOnMapClickListener false
                                }
                            }
                            var areaId: Int? = null
                            var districtId: Int? = null
                            // The loop stops at the first layer with an id-bearing hit. Event
                            // areas are listed before districts, so an area wins when both lie
                            // under the tap.
                            for (name in listOf("event-area-fill", "event-area-line", "district-fill")) {
                                if (st.getLayer(name) == null) continue
                                val hit = map.queryRenderedFeatures(screen, name).firstOrNull() ?: continue
                                val id = hit.getNumberProperty("id")?.toInt() ?: continue
                                if (name == "district-fill") { districtId = id; break }
                                areaId = id
                                break
                            }
                            Log.d("RadarTap", "mapTap event=$areaId district=$districtId")
                            // An area selects an event, a district selects a district, and
                            // otherwise the tap is reported as a building tap without a label.
                            when {
                                areaId != null -> currentOnSelect(areaId)
                                districtId != null -> currentOnDistrictSelect(districtId)
                                else -> currentOnBuildingTap(latLng.longitude, latLng.latitude, null)
                            }
                        } else {
                            Log.d("RadarTap", "mapTap event=$best")
                            currentOnSelect(best)
                        }
                        } catch (t: Throwable) {
                            // A failure while resolving a tap is only logged, and the map still
                            // receives false.
                            Log.e("RadarTap", "tap: ${t.message}", t)
                        }
                        false
                    }
                    // A long press returns true, so it is consumed after the callback runs.
                    map.addOnMapLongClickListener { latLng ->
                        try {
                            currentOnLongPress(latLng)
                        } catch (_: Throwable) { }
                        true
                    }
                // This is the first apply after the map exists, and it passes true as the last
                // argument. It takes the latest inputs (latestArgs), as they may have changed while
                // the map was loading. Later input changes arrive through the LaunchedEffect below
                // with false.
                if (!destroyed) {
                    val (scene, data, focusId) = latestArgs
                    @Suppress("UNCHECKED_CAST")
                    holder.apply(
                        scene[0] as File?, scene[1] as Pair<Double, Double>, scene[2] as List<Double>, scene[3] as Boolean,
                        scene[4] as Boolean, scene[5] as String, scene[6] as String, data[0] as List<EventItem>,
                        data[1] as Set<Int>, data[2] as List<PlaceItem>, data[3] as Boolean, data[4] as Boolean,
                        data[5] as RoadMarkStyle, data[6] as Boolean, data[7] as Set<String>, data[8] as Set<String>,
                        data[9] as Pair<Double, Double>?, focusId, true,
                    )
                }
            }
        } catch (t: Throwable) {
            Log.e("CityMap", "MapView lifecycle: ${t.message}", t)
        }

        // destroyed is set first so that a pending map callback exits early. Then queued size
        // messages are dropped, the holder releases the map, the observer is removed, and only
        // then is the view paused, stopped and destroyed.
        onDispose {
            destroyed = true
            holder.sizeHandler.removeCallbacksAndMessages(null)
            holder.map = null
            lifecycleOwner.lifecycle.removeObserver(lifecycleListener)
            try {
                mapView.onPause()
                mapView.onStop()
                mapView.onDestroy()
            } catch (_: Throwable) { }
        }
    }

    // The keys cover every input that holder.apply takes, so a change to any one of them reapplies
    // the whole set.
    LaunchedEffect(
        styleFile, mapCenter, mapBbox, darkTheme, mode3d,
        districtsJson, transitJson, events, seenIds, places,
        showAreas, showNewsAreas, roadMarkStyle, showBus, hiddenRoutes, hiddenDistricts, userPoint, focusEvent?.id,
    ) {
        holder.apply(
            styleFile, mapCenter, mapBbox, darkTheme, mode3d,
            districtsJson, transitJson, events, seenIds, places,
            showAreas, showNewsAreas, roadMarkStyle, showBus, hiddenRoutes, hiddenDistricts, userPoint, focusEvent?.id, false,
        )
    }

    // This is separate from apply, so a 3D toggle also reaches the holder on its own.
    LaunchedEffect(mode3d) { holder.setMode3d(mode3d) }

    // For a district event, the length of districtsJson joins the keys, so focus runs again when
    // district data loads. For example, a length that goes from 0 to 5000 triggers it. For other
    // types the key stays 0, so district data changes do not refocus.
    LaunchedEffect(
        focusEvent?.id, focusEvent?.points, focusEvent?.pinLng, focusEvent?.pinLat,
        focusEvent?.locationType, focusEvent?.districtId, mode3d,
        if (focusEvent?.locationType == "district") districtsJson.length else 0,
    ) {
        holder.focusEvent(focusEvent, mode3d)
    }

    // userPoint is read when the effect runs but is not a key, so a moving point alone never flies
    // the camera. Only an increment of userFly does, and only with valid coordinates.
    LaunchedEffect(userFly) {
        val pos = userPoint
        if (userFly > 0 && pos != null && isValidMapCoord(pos.first, pos.second)) holder.focusUser(pos.first, pos.second)
    }

    LaunchedEffect(recenter) {
        // Nothing happens if the holder has no map yet. The increment is not replayed later.
        if (recenter > 0) holder.map?.let { holder.frameTopDown(it) }
    }

    // factory returns the remembered instance, so the same view is attached on every composition.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
    )
}
