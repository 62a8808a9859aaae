/*
 * Drives the map tab end to end under Robolectric. Each test first calls launch, which starts
 * MainActivity with preset prefs and captures the RadarModel and the MapLibreMap. The test then
 * taps the map or Compose nodes and checks the result three ways: the GeoJSON features in the map
 * style's sources, the model's state, and what TestServer recorded. scenario, model and map are
 * lateinit, so launch must run before any helper, and close runs after every test. Map sources and
 * server calls update asynchronously, so most checks wait through until or gone, with a 10 s
 * limit.
 */
package ru.elviria.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The map tab's jobs, used as a returning user uses them, against stubs/server (Screens.kt): taps
 * and long presses go to the stand-in map (performMapClick), what the map draws is read from its
 * sources, what the app sent from the server's record.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MapTabTest {
    companion object {
        // A dialog with a text field never settles in a window wider than 320dp (robolectric#8460).
        const val TEXT_FIELD_DIALOG = "w320dp-h760dp-xhdpi"
    }

    /**
     * The empty rule launches nothing itself, so Compose finds nodes only after launch has started
     * the activity through launchMain.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set only by launch. Reading it before launch throws UninitializedPropertyAccessException,
     * and close depends on it too.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var model: RadarModel
    private lateinit var map: MapLibreMap
    /**
     * A getter, so the application context is fetched afresh on each use and is never held across
     * tests.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    // The update offer is dismissed beforehand, so the map tab is on top.
    private fun launch(city: String = "zelenodolsk") {
        // The city pref selects which of the server's city data sets loads; tests that need
        // Volzhsk pass "volzhsk".
        scenario = compose.launchMain(mapOf("update_dismissed_code" to 30, "city" to city))
        // The "Пульс ·" counter showing is taken as the sign that the main screen has composed.
        compose.waitForText("Пульс ·")
        // onActivity runs on the main thread, where the ViewModel and the map view must be
        // touched.
        scenario.onActivity { a ->
            model = ViewModelProvider(a)[RadarModel::class.java]
            findMapView(a.window.decorView)!!.getMapAsync { map = it }
            // Idling the main looper lets a queued getMapAsync callback run before this block
            // returns, so map is assigned before until reads it.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Waits for the first events to be drawn, so later tests can read sources without waiting
        // for the initial load.
        until { map.style?.getSourceAs<GeoJsonSource>("events")?.features?.isNotEmpty() == true }
    }

    @After
    fun close() = scenario.close()

    /**
     * The double-bang makes a missing style or source fail the test at once instead of reading as
     * an empty list.
     */
    private fun features(source: String) = map.style!!.getSourceAs<GeoJsonSource>(source)!!.features

    /**
     * Markers are keyed by the numeric "id" property. Collecting them into a set folds several
     * markers of one event into one id.
     */
    private fun ids(source: String) = features(source).map { it.getNumberProperty("id").toInt() }.toSet()

    private fun tap(lng: Double, lat: Double, long: Boolean = false) {
        // LatLng takes latitude first, while this helper takes longitude first to match GeoJSON
        // coordinate order.
        scenario.onActivity { if (long) map.performMapLongClick(LatLng(lat, lng)) else map.performMapClick(LatLng(lat, lng)) }
        // Lets Compose react to the map click, for example by opening a sheet, before the caller
        // looks for nodes.
        compose.waitForIdle()
    }

    /**
     * Taps the drawn position of the event's first marker, not the event's own coordinates. Close
     * markers are spread apart on a ring, so the raw coordinates can miss the dot.
     */
    private fun tapEvent(id: Int) {
        until { id in ids("events") }
        // The cast throws if the event's first feature is not a Point.
        val dot = features("events").first { it.getNumberProperty("id").toInt() == id }.geometry() as Point
        tap(dot.longitude(), dot.latitude())
    }

    /**
     * Substring match. onNodeWithText fails if more than one node contains the text, so callers
     * need text that is unique on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    /**
     * The same icon can appear more than once, as in the map header and the feed sheet, so the
     * first match is clicked.
     */
    private fun clickIcon(description: String) = compose.onAllNodesWithContentDescription(description).onFirst().performClick()

    /**
     * Waits until no node contains the text, and throws ComposeTimeoutException after 10 s.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    private fun until(what: () -> Boolean) = compose.waitUntil(10_000, what)

    /**
     * Saves a picture of the activity under the given name; it asserts nothing.
     */
    private fun shot(name: String) = scenario.onActivity { snapshot(it, name) }

    @Test
    fun mapDrawsCityOverlaysAndRefreshReloadsThem() {
        launch()
        // The Zelenodolsk data set is expected to hold exactly events 101, 102 and 103.
        assertEquals(setOf(101, 102, 103), ids("events"))
        for (source in listOf("roads", "detour", "event-areas")) assertTrue(source, features(source).isNotEmpty())
        // Once the start's refresh has ended (it clears the status), only the button reloads the events.
        until { model.status.value.isEmpty() }
        // Emptying the model's list must empty the source, which shows the layer follows the model
        // rather than keeping its own copy.
        model.events.value = emptyList()
        until { ids("events").isEmpty() }
        // Only the refresh button can bring the events back at this point, so their return proves
        // it reloaded from the server.
        clickIcon("Обновить ленту")
        until { ids("events") == setOf(101, 102, 103) }
    }

    @Test
    fun mapRefreshesItselfEvery30Seconds() {
        launch()
        // The test edits the server's city file in place and restores it in finally, so a failure
        // here does not leak the extra event into other tests.
        val file = File(TestServer.data, "zelenodolsk.json")
        val original = file.readText()
        try {
            // A new event on the server: a copy of 101 under another id and title.
            val city = JSONObject(original)
            val events = city.getJSONArray("events")
            // The toString round trip gives an independent copy, so changing its id and title
            // leaves event 101 intact.
            events.put(JSONObject(events.getJSONObject(0).toString()).put("id", 107).put("title", "Прорыв трубы на Комсомольской"))
            file.writeText(city.toString())
            // A tick that meets the start's refresh still loading does nothing (softRefresh yields
            // to it), so the clock passes 30 s up to three times.
            check((1..3).any {
                // 31 s is one second past the 30 s interval, so each pass crosses at least one
                // tick.
                compose.mainClock.advanceTimeBy(31_000)
                // runCatching turns a wait timeout into false, so any() advances the clock again.
                // any() stops at the first pass that sees event 107.
                runCatching { until { ids("events") == setOf(101, 102, 103, 107) } }.isSuccess
            }) { "the new event never showed" }
        } finally {
            // Restores the original text even when the check fails.
            file.writeText(original)
        }
    }

    @Test
    fun eventMarkerOpensEventSheetWithDetailsLinksAndHide() {
        launch()
        tapEvent(103)
        compose.waitForText("ДТП на перекрёстке")
        listOf("От жителя", "▶ видео", "На карте", "Открыть пост с видео").forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        // The card_open stat is sent asynchronously after the sheet opens, hence the wait.
        until { TestServer.server.stat("zelenodolsk", 103, "card_open") > 0 }
        clickIcon("Подробнее")
        click("Видео очевидца")
        // nextStartedActivity removes the intent it returns, so each assertion sees only the
        // intent from the click just made.
        assertEquals("https://vk.com/wall-100_200", shadowOf(app).nextStartedActivity.data.toString())
        clickIcon("Копировать ссылку")
        assertEquals("https://vk.com/wall-100_200", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        shot("map-event")
        // Hiding must close the sheet and also remove the marker from the events source.
        click("Скрыть с карты")
        gone("ДТП на перекрёстке")
        until { 103 !in ids("events") }
        // An event with a photo shows it through RemoteImage, from the server's media.
        tapEvent(101)
        clickIcon("Подробнее")
        until { compose.onAllNodesWithContentDescription("Фото к новости").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun buildingTapOpensPlaceSheetAndDistrictTapItsNews() {
        launch("volzhsk")
        // Zoom 18 around the tap point, so the building under the tap is the one expected.
        scenario.onActivity { map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(55.8668, 48.3602), 18.0)) }
        // About 13 m east of the open manhole (event 301), outside its dot, inside its 28 m.
        tap(48.3604, 55.8668)
        compose.waitForText("Организации · 1")
        compose.onNodeWithText("улица Ленина, 30").assertExists()
        compose.onNodeWithText("Здание").assertExists()
        // Requires that no text containing "AddressInfo" reaches the sheet.
        compose.onNodeWithText("AddressInfo", substring = true).assertDoesNotExist()
        click("Организации · 1")
        compose.onNodeWithText("Магазин «Магнит» · магазин", substring = true).assertExists()
        shot("map-building")
        click("Новости по этому дому · 1")
        click("Открытый люк на улице Ленина")
        compose.waitForText("Жители просят закрыть колодец")
        // Opening a news item from the place sheet must replace that sheet.
        gone("улица Ленина, 30")
        // With news areas off, a tap in a district reaches the district itself.
        model.setShowNewsAreas(false)
        model.setShowAreas(true)
        // Volzhsk is expected to draw districts 1 and 2 only.
        until { ids("districts") == setOf(1, 2) }
        // Tap inside a district with news areas off, so the tap reaches the district layer.
        tap(48.355, 55.85)
        compose.waitForText("Новости по этому району")
        click("Плановое отключение света в Заре")
        compose.waitForText("Работы на подстанции")
        // The event's district pill opens the district's news again.
        click("Заря")
        compose.waitForText("Новости по этому району")
    }

    @Test
    @Config(qualifiers = TEXT_FIELD_DIALOG)
    fun longPressSavesPlaceAtPressedPoint() {
        launch()
        // A long press at (48.52, 55.85) must open the "Моё место" dialog.
        tap(48.52, 55.85, long = true)
        compose.waitForText("Моё место")
        click("Сохранить")
        // single() fails unless exactly one place exists, so the model must start with no places.
        val place = model.places.value.single()
        // Exact double comparison: the saved place must keep the pressed point unchanged.
        assertEquals(48.52 to 55.85, place.lng to place.lat)
        // as? skips features that are not Points, such as the place's area polygon, and looks only
        // for the centre marker.
        until { features("places").any { (it.geometry() as? Point)?.let { p -> p.longitude() == 48.52 && p.latitude() == 55.85 } == true } }
        // The server's place list is only checked as text for the longitude.
        until { "${TestServer.server.places(model.deviceId)}".contains("48.52") }
        click("Уведомления")
        // performScrollToNode fails if no node with "Дом" can be reached in the scrollable list.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Дом"))
    }

    @Test
    fun filterPanelTogglesLayersChipsAndResetsViewed() {
        launch()
        clickIcon("Фильтр ленты")
        click("Свет")
        until { ids("events") == setOf(101) }
        // Exact match: the substring "Всё" would also hit "Всё прочитано".
        compose.onNodeWithText("Всё").performClick()
        click("Автобусы")
        // Turning buses on must draw route 5 in the transit source.
        until { features("transit").any { it.getStringProperty("ref") == "5" } }
        // Exact match on "5", since a substring search would hit many nodes.
        compose.onNodeWithText("5").performClick()
        until { features("transit").none { it.getStringProperty("ref") == "5" } }
        click("Районы")
        // Zelenodolsk is expected to draw districts 1 to 3. Tapping the "Мирный" chip must hide
        // district 3.
        until { ids("districts") == setOf(1, 2, 3) }
        click("Мирный")
        until { ids("districts") == setOf(1, 2) }
        click("Всё прочитано")
        compose.onNodeWithText("Отметить").performClick()
        click("Скрыть просмотренные")
        // After everything is marked read, hiding viewed events must empty the events source.
        until { ids("events").isEmpty() }
        shot("map-filters")
        clickIcon("Сбросить просмотренные")
        compose.onNodeWithText("Сбросить").performClick()
        // Resetting must clear both the model's seen set and the hidden markers.
        until { model.seenIds.value.isEmpty() && ids("events") == setOf(101, 102, 103) }
    }

    @Test
    @Config(qualifiers = TEXT_FIELD_DIALOG)
    fun headerSwitchesCityAndOpensHazardsWeatherInfoAndMenu() {
        launch()
        // The city list loads asynchronously; the picker needs more than one city to test
        // switching.
        until { model.cities.value.size > 1 }
        click("Зеленодольск")
        compose.onNodeWithText("Волжск beta").assertExists()
        compose.onNodeWithText("✓").assertExists()
        clickIcon("В избранное")
        compose.waitForText("ИЗБРАННОЕ")
        compose.onNodeWithText("К").assertExists()
        // Pinning must store the slug, not the display name.
        assertEquals(setOf("volzhsk"), model.pinnedCities.value)
        // The search field is the only node with a set-text action, and typing must filter out
        // non-matching cities.
        compose.onNode(hasSetTextAction()).performTextInput("вол")
        gone("Казань")
        click("Волжск")
        compose.waitForText("Беспилотная опасность")
        // Choosing Volzhsk must switch the model's city slug, and its hazard banner appears.
        assertEquals("volzhsk", model.citySlug.value)
        shot("map-header")
        // The banner hides on a tap; the hazard button opens the history, which shares an alert.
        click("ОПАСНОСТЬ РЯДОМ")
        gone("ОПАСНОСТЬ РЯДОМ")
        click("!")
        compose.waitForText("История опасности")
        click("↗")
        // The share goes through a chooser, so the actual share intent is read from the chooser's
        // EXTRA_INTENT.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Беспилотная опасность"))
        click("Закрыть")
        // Weather starts unread, and opening the weather panel by its temperature chip must clear
        // that flag.
        assertTrue(model.weatherUnread.value)
        click("-6°")
        compose.waitForText("Гололёд на улицах")
        compose.onNodeWithText("Гололедица ·", substring = true).assertExists()
        assertFalse(model.weatherUnread.value)
        click("Закрыть")
        // mapMenu opens an item of the map's overflow menu.
        compose.mapMenu("Информация о городе")
        compose.waitForText("Республика Марий Эл")
        click("Закрыть")
        compose.mapMenu("Настройки")
        compose.waitForText("Тема и тихие часы")
    }

    @Test
    fun feedSheetResizesSwitchesTabsRefreshesAndSelects() {
        // Volzhsk has five events: a banner slot follows the fifth row.
        launch("volzhsk")
        click("Пульс · 5")
        // A lambda, so each call measures the "Лента" title's current top in root pixels.
        val top = { compose.onNodeWithText("Лента").fetchSemanticsNode().boundsInRoot.top }
        val before = top()
        // Drags upward from 30 px above the title, over 200 px in 400 ms.
        compose.onRoot().performTouchInput { swipe(Offset(centerX, before - 30), Offset(centerX, before - 230), 400) }
        // 200 px dragged, less the touch slop, moves the sheet's top as many pixels, not dp.
        assertEquals(168f, before - top(), 20f)
        // Index 1 is the feed sheet's filter icon; index 0 is the map header's.
        compose.onAllNodesWithContentDescription("Фильтр ленты")[1].performClick()
        click("От жителей")
        gone("Нет холодной воды в Заре")
        // Exact "Все" restores all sources.
        compose.onNodeWithText("Все").performClick()
        compose.waitForText("Нет холодной воды в Заре")
        // Scrolls to index 4, the fifth row, so the banner slot after it gets composed.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(4)
        compose.onNodeWithText("Реклама").assertDoesNotExist()
        // Walks the view tree depth first and collects every BannerHost. The assertion needs at
        // least one, and every one must have zero height.
        scenario.onActivity { a ->
            fun hosts(v: View): List<View> = if (v is BannerHost) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { hosts(g.getChildAt(it)) } }.orEmpty()
            assertTrue(hosts(a.window.decorView).isNotEmpty() && hosts(a.window.decorView).all { it.height == 0 })
        }
        // Index 1 is the feed's own refresh icon.
        compose.onAllNodesWithContentDescription("Обновить ленту")[1].performClick()
        compose.waitForText("Лента обновлена")
        // Exact match, so "Скрыть с карты" elsewhere is not hit.
        compose.onNodeWithText("Скрыть").performClick()
        gone("Лента")
        click("Пульс · ")
        // "На карте" on the first row must close the feed and open that event's sheet.
        compose.onAllNodesWithText("На карте")[0].performClick()
        gone("Лента")
        compose.waitForText("Скрыть с карты")
    }

    @Test
    @Config(qualifiers = TEXT_FIELD_DIALOG)
    fun nearbyLocatesPicksPointOnMapAndFindsAddress() {
        // Grants location permission and gives the GPS provider a last-known fix stamped now, at
        // 55.8472 N and 48.5109 E.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        location.setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.8472; longitude = 48.5109; time = System.currentTimeMillis() },
        )
        launch()
        clickIcon("Фильтр ленты")
        compose.onNodeWithText("Рядом").performClick()
        click("Моя геолокация")
        // userHere is a pair of longitude then latitude.
        until { model.userHere.value == 48.5109 to 55.8472 }
        compose.waitForText("Рядом · ")
        assertTrue(features("user-here").isNotEmpty())
        // Off, then on again from a point picked on the map.
        compose.onNodeWithText("Рядом").performClick()
        compose.onNodeWithText("Рядом").performClick()
        click("Работа на карте")
        compose.waitForText("Тапните на карте")
        // In pick mode, a plain map tap sets the point instead of opening a sheet.
        tap(48.53, 55.83)
        until { model.userHere.value == 48.53 to 55.83 }
        gone("Тапните на карте")
        compose.onNodeWithText("Рядом").performClick()
        compose.onNodeWithText("Рядом").performClick()
        click("По адресу")
        compose.onNode(hasSetTextAction()).performTextInput("Гоголя")
        compose.waitForText("СМОТРЕТЬ")
        click("СМОТРЕТЬ улица Гоголя, 20")
        // The chosen address's coordinates come from the server's address data.
        until { model.userHere.value == 48.5003 to 55.8519 }
    }
}
