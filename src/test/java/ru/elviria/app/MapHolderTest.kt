/*
 * Checks MapHolder and CityMap against a real MapLibre MapView under Robolectric. The first test
 * calls MapHolder.apply with fixed inputs, then reads back the GeoJSON sources, the layers and the
 * camera positions after the city, event and user focus calls. The second composes CityMap and
 * changes its events before the map view has handed over its map. Both obtain the MapLibreMap
 * through getMapAsync, whose callback runs only once the main looper is idled. The event, the
 * district polygon and the transit collection are fixtures shared by both tests.
 */
package ru.elviria.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapHolderTest {
    /**
     * An Android compose rule provides the activity whose decor view the second test searches for
     * the map view.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Event 7 is a point at longitude 48.53, latitude 55.86, the target that focusEvent is
     * expected to centre on.
     */
    private val event = EventItem(
        id = 7, title = "Прорыв трубы", summary = "", category = "water", categoryLabel = "Вода",
        icon = "water", locationType = "point", districtId = null, districtName = null,
        lng = 48.53, lat = 55.86, pinLng = null, pinLat = null, points = emptyList(),
        fromCitizen = false, affectedRoutes = emptyList(), image = "", happenedAt = "", expiresAt = "",
        links = emptyList(),
    )
    /**
     * A single polygon feature with id 3, expected back as the only feature in "districts".
     */
    private val districts = """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{"id":3},
        "geometry":{"type":"Polygon","coordinates":[[[48.50,55.84],[48.54,55.84],[48.54,55.86],[48.50,55.84]]]}}]}"""
    /**
     * One route followed by one stop; the test expects "transit" to keep that order.
     */
    private val transit = """{"type":"FeatureCollection","features":[
        {"type":"Feature","properties":{"kind":"route","ref":"5"},"geometry":{"type":"LineString","coordinates":[[48.50,55.85],[48.55,55.85]]}},
        {"type":"Feature","properties":{"kind":"stop","name":"Центр"},"geometry":{"type":"Point","coordinates":[48.52,55.85]}}]}"""

    @Test
    fun applyBuildsOverlaysAndCameraHelpersFrameCityEventAndUser() {
        // Lays the view out at 1080 × 1920 px without a window, which gives the map a size.
        val view = MapView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 1080, 1920) }
        var map: MapLibreMap? = null
        view.getMapAsync { map = it }
        // The getMapAsync callback runs only once the main looper is idled, so map stays null
        // before this.
        shadowOf(Looper.getMainLooper()).idle()
        val m = map!!.apply { setMinZoomPreference(8.5); setMaxZoomPreference(19.0) }
        // The map must be assigned before apply, because apply draws onto holder.map.
        val holder = MapHolder(RuntimeEnvironment.getApplication()).apply { this.map = m }
        // Apply gets the pair 48.5208 to 55.8492, which the camera later centres on, event 7, one
        // PlaceItem and the pair 48.52 to 55.845; the assertions expect a single user-here
        // feature.
        holder.apply(
            null, 48.5208 to 55.8492, listOf(48.45, 55.80, 48.60, 55.90), false, false, districts, transit,
            listOf(event), emptySet(), listOf(PlaceItem("Дом", 48.51, 55.84, 300)), true, true,
            RoadMarkStyle.DASH, true, emptySet(), emptySet(), 48.52 to 55.845, null, true,
        )
        // Idling again lets the style finish loading, so its sources and layers can be read.
        shadowOf(Looper.getMainLooper()).idle()

        val style = m.style!!
        fun features(id: String) = style.getSourceAs<GeoJsonSource>(id)!!.features
        assertEquals(7, features("events").single().getNumberProperty("id").toInt())
        assertEquals(3, features("districts").single().getNumberProperty("id").toInt())
        assertEquals(listOf("route", "stop"), features("transit").map { it.getStringProperty("kind") })
        // The single PlaceItem yields two features, area first and then center.
        assertEquals(listOf("area", "center"), features("places").map { it.getStringProperty("kind") })
        assertEquals(1, features("user-here").size)
        // assertNotNull uses the id as its message, so a failure names the missing layer.
        for (id in listOf("user-dot", "district-fill", "bus-lines", "bus-stops", "road-lines-span", "place-dot",
            "event-area-fill", "detour-core", "event-dots", "event-dots-detail", "citizen-badge")) {
            assertNotNull(id, style.getLayer(id))
        }
        val city = m.cameraPosition
        // The city camera centres on the given pair with no tilt and a zoom strictly between 10
        // and 13.
        assertEquals(55.8492, city.target.latitude, 1e-9)
        assertEquals(48.5208, city.target.longitude, 1e-9)
        assertEquals(0.0, city.tilt, 0.0)
        assertTrue("city zoom ${city.zoom}", city.zoom > 10 && city.zoom < 13)

        // focusEvent centres on the event's latitude 55.86 at a fixed zoom of 13.8.
        holder.focusEvent(event, false)
        assertEquals(55.86, m.cameraPosition.target.latitude, 1e-9)
        assertEquals(13.8, m.cameraPosition.zoom, 1e-9)

        // focusUser centres on the given longitude at a fixed zoom of 14.8.
        holder.focusUser(48.52, 55.845)
        assertEquals(48.52, m.cameraPosition.target.longitude, 1e-9)
        assertEquals(14.8, m.cameraPosition.zoom, 1e-9)
    }

    @Test
    fun cityMapAppliesInputsThatChangedWhileTheMapLoaded() {
        // Both are snapshot state read inside setContent, so changing them recomposes CityMap.
        var shown by mutableStateOf(false)
        var events by mutableStateOf(emptyList<EventItem>())
        compose.setContent {
            if (shown) CityMap(
                null, 48.5208 to 55.8492, listOf(48.45, 55.80, 48.60, 55.90), false, false, districts, transit,
                events, emptySet(), emptyList(), showAreas = true, showBus = true, focusEvent = null,
                onSelect = {}, onBuildingTap = { _, _, _ -> }, onLongPress = {},
            )
        }
        // The map is composed in one frame and the events arrive in the next, before the map view
        // hands over its map.
        compose.mainClock.autoAdvance = false
        // sendApplyNotifications publishes the write made outside composition, and advancing one
        // frame composes CityMap with no events yet.
        shown = true
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeByFrame()
        // The events change in the following frame, before the map has been handed over.
        events = listOf(event)
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeByFrame()
        // Automatic advancing is switched back on so that waitForIdle can let the map finish
        // loading.
        compose.mainClock.autoAdvance = true
        var map: MapLibreMap? = null
        findMapView(compose.activity.window.decorView)!!.getMapAsync { map = it }
        compose.waitForIdle()
        val ids = map!!.style!!.getSourceAs<GeoJsonSource>("events")!!.features!!.map { it.getNumberProperty("id").toInt() }
        // Event 7 is present, so an input that changed before the map arrived is still applied
        // once the map is ready.
        assertEquals(listOf(7), ids)
    }
}
