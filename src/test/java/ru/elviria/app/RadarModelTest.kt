/*
 * Tests of RadarModel built by the default AndroidViewModelFactory in fresh ViewModelStores,
 * talking to TestServer. Each start() acts as a cold start, reading the "radar" preferences and
 * cache files that earlier steps or models left behind. Model work runs off the test thread and
 * posts to the paused Robolectric main looper, so until polls while draining that looper. Every
 * store is cleared after the test, which cancels the model's viewModelScope jobs.
 */
package ru.elviria.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** RadarModel's jobs against stubs/server (TestServer), each through the model as viewModel() builds it. */
@RunWith(RobolectricTestRunner::class)
class RadarModelTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("radar", Context.MODE_PRIVATE)
    /**
     * The model writes the device id, so reading this before any model has started throws on !!.
     */
    private val device get() = prefs.getString("device", null)!!
    /**
     * Holds every store created by start so that clearModels can clear them all.
     */
    private val stores = mutableListOf<ViewModelStore>()

    @Before fun pointAtServer() { TestServer.use(app) }
    /**
     * Clearing a store calls onCleared and cancels viewModelScope, which stops background jobs
     * from leaking into the next test.
     */
    @After fun clearModels() = stores.forEach { it.clear() }

    /** A fresh start: the default factory in a new store, as the activity's viewModel() does. */
    private fun start(): RadarModel = ViewModelStore().also { stores += it }
        .let { ViewModelProvider(it, ViewModelProvider.AndroidViewModelFactory(app))[RadarModel::class.java] }

    /**
     * Polls for up to 15 seconds. Each pass runs the main-looper tasks that Robolectric holds
     * back, then sleeps so background threads can progress. On timeout it fails with the given
     * label.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Refresh has run through: the city list came and the status was cleared. */
    private fun loaded(m: RadarModel = start()) = m.also { until("refresh") { it.cities.value.isNotEmpty() && it.status.value.isEmpty() } }

    private fun RadarModel.ids() = events.value.map { it.id }.toSet()

    /** Every value the flow takes from now on, recorded in the thread that sets it. */
    private fun <T> RadarModel.record(flow: StateFlow<T>): List<T> =
        CopyOnWriteArrayList<T>().also { out -> viewModelScope.launch(Dispatchers.Unconfined) { flow.collect { out += it } } }

    @Test fun startRestoresCityAndSettingsShowsTheCacheThenRefreshes() {
        // The stored scale of 2 is read back as 1.25, so stored values are bounded on load.
        prefs.edit().putString("city", "kazan").putBoolean("dark_v2", true).putFloat("ui_scale", 2f).commit()
        File(app.filesDir, "cache_pulse_kazan.json").writeText("""[{"id": 7, "title": "Из кэша"}]""")
        val m = start()
        // The cached feed is shown right after construction, before any network answer.
        assertEquals(setOf(7), m.ids())
        assertEquals("Казань", m.cityName.value)
        assertTrue(m.darkTheme.value)
        assertEquals(1.25f, m.uiScale.value)
        loaded(m)
        // The refresh then replaces the cache with the server's Kazan events.
        assertEquals(setOf(201, 202), m.ids())
    }

    @Test fun refreshAndSoftRefreshFillEveryFeed() {
        // Stale stored coordinates and bbox, which the refresh overwrites with the server's values
        // below.
        prefs.edit().putFloat("city_lng", 48f).putFloat("city_lat", 55f).putString("city_bbox", "48,55,49,56").commit()
        val m = loaded()
        // The main feed leaves out expired 104 and 105, while pulseEvents keeps all 6.
        assertEquals(setOf(101, 102, 103, 106), m.ids())
        assertEquals(6, m.pulseEvents.value.size)
        assertTrue("Центральный" in m.districtsJson.value && "\"route\"" in m.transitJson.value)
        assertEquals(-4.5, m.weather.value.temperature)
        assertEquals(listOf(11), m.hazardAlerts.value.map { it.id })
        assertEquals(2, m.hazardHistory.value.size)
        assertEquals("Республика Татарстан", m.cityRegionName.value)
        assertEquals("https://t.me/zelenodolsk_online", m.citySources.value.first().url)
        assertEquals(48.5097 to 55.8478, m.cityCenter.value)
        assertEquals(listOf(48.46, 55.8, 48.56, 55.9), m.cityBbox.value)
        assertEquals(3, m.cities.value.size)
        // Emptying every feed first means the poll below only passes once softRefresh has refilled
        // each one.
        m.events.value = emptyList(); m.pulseEvents.value = emptyList(); m.weather.value = WeatherInfo(null, "", emptyList())
        m.hazardAlerts.value = emptyList(); m.districtsJson.value = ""; m.transitJson.value = ""
        m.softRefresh()
        until("soft refresh") {
            m.ids().size == 4 && m.pulseEvents.value.size == 6 && m.weather.value.temperature != null &&
                m.hazardAlerts.value.isNotEmpty() && m.transitJson.value.isNotEmpty() && m.districtsJson.value.isNotEmpty()
        }
    }

    @Test fun offlineShowsTheCachedEventsAndSaysSo() {
        loaded()
        // Port 1 refuses connections, so the new model's refresh fails.
        prefs.edit().putString("server", "https://localhost:1").commit()
        val m = start()
        // Recorded, because the cache notice may be replaced before the test gets to look.
        val status = m.record(m.status)
        m.refresh()
        until("cache notice") { "Нет связи · показан кэш" in status }
        // The events come from the cache that the first loaded model wrote.
        assertEquals(setOf(101, 102, 103, 106), m.ids())
    }

    @Test fun citySwitchAndPinOutlastARestart() {
        val m = loaded()
        m.selectCity("kazan")
        until("kazan") { m.ids() == setOf(201, 202) }
        assertEquals("Казань", m.cityName.value)
        m.togglePinCity("kazan")
        // A pinned city sorts first.
        assertEquals("kazan", m.citiesOrdered().first().slug)
        val again = start()
        assertEquals("kazan", again.citySlug.value)
        assertEquals(setOf("kazan"), again.pinnedCities.value)
    }

    @Test fun feedFiltersSortsHidesAndMarksSeen() {
        val m = loaded()
        fun feed() = m.filteredEvents().map { it.id }
        assertEquals(101, feed().first())
        m.setChip("road")
        // The road chip leaves only event 102.
        assertEquals(listOf(102), feed())
        m.setChip("all")
        m.toggleHidden(101)
        assertFalse(101 in feed())
        m.setHideViewed(true)
        // Selecting 103 marks it seen, so hiding viewed events removes it until clearSeen.
        m.select(m.events.value.first { it.id == 103 })
        assertFalse(103 in feed())
        m.clearSeen()
        assertTrue(103 in feed())
        // With a nearby point set near the road works, 102 moves to the top.
        m.setNearbyPoint(48.5001, 55.8515)
        assertEquals(102, feed().first())
    }

    @Test fun layerTogglesOutlastARestart() {
        val m = start()
        m.setShowBus(true); m.toggleBusRoute("5"); m.toggleDistrict("2"); m.setShowAreas(true)
        m.setShowNewsAreas(false); m.setRoadMarkStyle(RoadMarkStyle.SOLID); m.setSortNear(true)
        // Each toggle is saved at once, so a new model reads them all back.
        val again = start()
        assertTrue(again.showBus.value && again.showAreas.value && again.sortNear.value && !again.showNewsAreas.value)
        assertEquals(setOf("5"), again.hiddenRoutes.value)
        assertEquals(setOf("2"), again.hiddenDistricts.value)
        assertEquals(RoadMarkStyle.SOLID, again.roadMarkStyle.value)
    }

    @Test fun weatherAndHazardAlertsAreUnreadUntilSeenAndStayHidden() {
        val m = loaded()
        assertTrue(m.weatherUnread.value && m.hazardUnread.value)
        // Hiding alert 11 empties the list, since it is the only active alert.
        m.markWeatherAlertsSeen(); m.markHazardAlertsSeen(); m.hideHazard(11)
        assertTrue(m.hazardAlerts.value.isEmpty())
        // Emptying history gives the soft refresh a visible sign that it is done.
        m.hazardHistory.value = emptyList()
        m.softRefresh()
        until("alerts again") { m.hazardHistory.value.isNotEmpty() }
        assertFalse(m.weatherUnread.value || m.hazardUnread.value)
        // Seen flags and the hidden id survive a refresh that returns the same alerts.
        assertTrue(m.hazardAlerts.value.isEmpty())
    }

    @Test fun placesAreSyncedAndRestoredFromTheServer() {
        val m = loaded()
        // Labels of the places the server stores for this device, or null when it has none.
        fun onServer() = (TestServer.server.places(device) as List<*>?)?.map { (it as Map<*, *>)["label"] }
        m.addPlace("Дом", 48.5131, 55.8455, 300)
        until("PUT") { onServer() == listOf("Дом") }
        m.addPlace("Работа", 48.5185, 55.8474, 300)
        // Removes the first place. Its coordinates are passed in the opposite order from addPlace.
        m.removePlaceAt(55.8455, 48.5131)
        until("PUT after removal") { onServer() == listOf("Работа") }
        // Wiping local places forces the new model to load them from the server.
        prefs.edit().remove("places").remove("places_known").commit()
        val again = start()
        until("GET") { again.places.value.map { it.label } == listOf("Работа") }
    }

    @Test fun notifySettingsAreSavedAndSentToDevices() {
        val m = loaded()
        m.setNotifyRoads(false); m.setNotifyMode("MAP"); m.setNotifyPlacesEnabled(true)
        m.toggleNotifyCategory("incident.road", false)
        val csv = notifyCategoryChoices.map { it.second }.filter { it != "incident.road" }.joinToString(",")
        until("POST /api/devices") {
            // Mode "MAP" is saved and sent as "all". The category list holds every choice except
            // the one switched off, in choice order.
            TestServer.server.device(device)?.let { it["notify_roads"] == false && it["notify_mode"] == "all" && it["notify_categories"] == csv } == true
        }
        val again = start()
        assertFalse(again.notifyRoads.value)
        assertEquals("all", again.notifyMode.value)
        assertEquals(csv, again.notifyCategories.value)
    }

    @Test fun supportChatCreatesSendsReadsAndCloses() {
        val m = loaded()
        m.createSupportTicket()
        // A positive focus is the id of the newly created ticket.
        until("ticket") { m.supportFocus.value > 0 }
        val id = m.supportFocus.value
        m.sendSupport(id, "Где автобус 5?")
        until("sent") { m.supportLines.value.any { it.mine && it.text == "Где автобус 5?" } }
        m.selectSupportChat(m.supportChats.value.single())
        until("inbox") { m.supportLines.value.isNotEmpty() }
        m.closeSupport(id)
        until("closed") { m.supportStatus.value == "closed" }
        assertEquals("closed", m.supportChats.value.single().status)
    }

    @Test fun appUpdateIsOfferedDismissedAndCheckedByHand() {
        val first = loaded()
        val offer = first.appUpdate.value!!
        assertEquals(30, offer.versionCode)
        assertTrue(offer.whatsNew.isNotBlank())
        // Dismissing a version code clears the offer, and a later start does not offer it again.
        first.dismissAppUpdate(offer.versionCode)
        assertNull(first.appUpdate.value)
        val again = loaded()
        assertNull(again.appUpdate.value)
        // A manual check offers the update again despite the dismissal.
        again.checkUpdatesManually()
        until("manual check") { again.updateCheckStatus.value.isNotEmpty() }
        assertEquals("Доступна новая версия", again.updateCheckStatus.value)
        assertNotNull(again.appUpdate.value)
    }

    @Test fun buildingTapGetsItsAddressAndOrganisations() {
        val m = start()
        m.lookupAddress(48.5131, 55.8455)
        // The label may arrive before the organisations, so the wait is on orgs.
        until("orgs") { m.addressInfo.value?.orgs != null }
        assertEquals("улица Ленина, 12", m.addressInfo.value!!.label)
        assertEquals(listOf("Аптека «Здоровье»", "Почта России"), m.addressInfo.value!!.orgs!!.map { it.name })
    }

    /**
     * runBlocking lets the test call the model's suspend functions directly.
     */
    @Test fun addressSearchOpensThePointAsNearby() = runBlocking {
        val m = start()
        assertEquals(listOf("улица Ленина, 12"), m.searchAddressSuggestions("zelenodolsk", "Ленина 12").map { it.label })
        val point = m.findPointByAddress("zelenodolsk", "гоголя")
        m.openPointMap(point.lat, point.lng, 60, point.label)
        // userHere holds the pair as lng to lat.
        assertEquals(point.lng to point.lat, m.userHere.value)
        assertEquals("улица Гоголя, 20", m.nearHint.value)
        // An address the server cannot find raises an error rather than returning a point.
        assertTrue(runCatching { m.findPointByAddress("zelenodolsk", "нет такой") }.isFailure)
    }

    @Test fun privacyTextComesFromTheServer() = runBlocking {
        // The path is relative to the test's working directory.
        assertEquals(File("stubs/server/data/privacy.txt").readText(), start().loadPrivacyText())
    }

    @Test fun imagesAreFetchedThroughMediaUrlAndCached() = runBlocking {
        val m = start()
        val url = m.mediaUrl("/media/outage.png")
        assertEquals("${TestServer.url}/media/outage.png", url)
        val image = m.fetchImage(url)
        assertNotNull(image)
        // Fetching the same URL again returns the same object, from the cache.
        assertSame(image, m.fetchImage(url))
        // A missing image gives null instead of throwing.
        assertNull(m.fetchImage(m.mediaUrl("missing.png")))
    }

    // The rules the jobs rest on.

    @Test fun staleAnswersForACityTheUserLeftAreDropped() {
        val m = loaded()
        // The Zelenodolsk refresh is still in flight when the city switches, so its answers arrive
        // late.
        m.refreshFeed()
        m.selectCity("kazan")
        val shown = m.record(m.events)
        until("kazan loaded") { m.ids() == setOf(201, 202) && m.status.value.isEmpty() }
        // Every recorded list holds only Kazan ids, and the weather is Kazan's. The late
        // Zelenodolsk answers never reach the flows.
        assertTrue(shown.all { list -> list.all { it.id > 200 } })
        assertEquals(-2.0, m.weather.value.temperature)
    }

    @Test fun quietHoursAreMinutesAndMayWrapMidnight() {
        // The hour-based key 23 becomes minute 1380. The end falls back to 480.
        prefs.edit().putInt("quiet_start", 23).commit()
        val m = start()
        assertEquals(23 * 60, m.quietStartMinute.value)
        assertEquals(8 * 60, m.quietEndMinute.value)
        fun at(h: Int, min: Int) = m.inQuietHours(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, min) })
        assertFalse(at(23, 30))
        m.setQuietHours(true)
        assertTrue(at(23, 30) && at(7, 59))
        // 22:59 is outside because this start is 23:00, not the default 22:00.
        assertFalse(at(8, 0) || at(22, 59))
        m.setQuietStartMinute(13 * 60); m.setQuietEndMinute(14 * 60 + 30)
        assertTrue(at(14, 29))
        // The start minute is included and the end minute excluded.
        assertFalse(at(14, 30) || at(12, 59))
        m.setQuietEndMinute(13 * 60)
        // Start equal to end means no quiet time at all.
        assertFalse(at(13, 0))
        m.setQuietStartMinute(5000)
        // An out-of-range start is stored as 1439, so the new model reads that value.
        assertEquals(1439, start().quietStartMinute.value)
    }

    @Test fun notifyCategoriesAreACsvOfTheCheckedCodes() {
        val m = start()
        val all = notifyCategoryChoices.map { it.second }
        // With nothing stored, every category counts as checked.
        assertEquals(all.toSet(), m.notifyCategoryChecked())
        m.setNotifyCategories(setOf("city", "incident.road", "bogus"))
        // The unknown code is dropped, and the rest follow the order of notifyCategoryChoices.
        assertEquals("incident.road,city", m.notifyCategories.value)
        m.toggleNotifyCategory("city", false)
        assertEquals("incident.road", m.notifyCategories.value)
        m.toggleNotifyCategory("incident.road", false)
        // None checked is stored as "-".
        assertEquals("-", m.notifyCategories.value)
        assertTrue(m.notifyCategoryChecked().isEmpty())
        m.setNotifyCategories(all.toSet())
        // With every choice checked, the value is stored empty, the same state a fresh start
        // reports as all checked.
        assertEquals("", m.notifyCategories.value)
    }
}
