/*
 * Holds the observable state of the city radar screen and the actions that change it: switching
 * cities, pinning cities, map layer toggles, and loading and closing support tickets. Each setter
 * writes the new value to a MutableStateFlow first and then, for user preferences, to
 * SharedPreferences, so the UI updates at once and the choice survives restarts. Support calls run
 * on Dispatchers.IO and feed every server reply through applyInbox, which is the only place chat
 * lists and ticket messages are rebuilt. City switching resets all per-city flows before refresh()
 * is called, so the next load starts from empty state.
 */
package ru.elviria.app

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Part of the RadarModel class: its state fields and the code that handles city selection,
// pinning, map layer toggles and the support inbox and tickets. The fields are initialized
// elsewhere in the class. Members used here but declared elsewhere in the class:
//   val server: MutableStateFlow<String>
//   fun persistSelectedCity(slug: String, name: String, beta: Boolean, center: Pair<Double, Double>, bbox: List<Double>)
//   fun hydrateEventsFromCache(slug: String)
//   fun refresh()
//   fun getText(url: String): String
class RadarModel(application: Application) : AndroidViewModel(application) {
    /**
     * Handles of running loads; selectCity cancels both before wiping per-city state, so a load
     * still running for the old city stops first.
     */
    private var refreshJob: Job? = null
    private var softRefreshJob: Job? = null
    private val prefs: SharedPreferences
    private val apiHttp: OkHttpClient
    private val status: MutableStateFlow<String>
    private val progress: MutableStateFlow<Float?>
    private val events: MutableStateFlow<List<EventItem>>
    private val pulseEvents: MutableStateFlow<List<EventItem>>
    private val districtsJson: MutableStateFlow<String>
    private val transitJson: MutableStateFlow<String>
    private val selected: MutableStateFlow<EventItem?>
    private val weather: MutableStateFlow<WeatherInfo>
    private val weatherUnread: MutableStateFlow<Boolean>
    private val hazardAlerts: MutableStateFlow<List<HazardAlertItem>>
    private val hazardHistory: MutableStateFlow<List<HazardAlertItem>>
    private val hazardUnread: MutableStateFlow<Boolean>
    private val showBus: MutableStateFlow<Boolean>
    private val hiddenRoutes: MutableStateFlow<Set<String>>
    private val hiddenDistricts: MutableStateFlow<Set<String>>
    private val showAreas: MutableStateFlow<Boolean>
    private val showNewsAreas: MutableStateFlow<Boolean>
    private val roadMarkStyle: MutableStateFlow<RoadMarkStyle>
    private val sortNear: MutableStateFlow<Boolean>
    private val nearHint: MutableStateFlow<String>
    private val supportEmail: MutableStateFlow<String>
    val supportHint: MutableStateFlow<String>
    private val supportLines: MutableStateFlow<List<SupportLine>>
    private val supportChats: MutableStateFlow<List<SupportChatBrief>>
    private val supportStatus: MutableStateFlow<String>
    private val supportFocus: MutableStateFlow<Int>
    private val cityRegionName: MutableStateFlow<String>
    private val citySources: MutableStateFlow<List<CitySourceItem>>
    private val addressInfo: MutableStateFlow<AddressInfo?>
    private val cities: MutableStateFlow<List<CityInfo>>
    private val citySlug: MutableStateFlow<String>
    private val cityName: MutableStateFlow<String>
    private val cityBeta: MutableStateFlow<Boolean>
    /**
     * Stored as (longitude, latitude), since selectCity fills it from centerLng then centerLat.
     */
    private val cityCenter: MutableStateFlow<Pair<Double, Double>>
    /**
     * Ordered west, south, east, north when set by selectCity.
     */
    private val cityBbox: MutableStateFlow<List<Double>>
    /**
     * Slugs of cities the user pinned; citiesOrdered sorts these to the top, and togglePinCity
     * keeps the "pinned_cities" preference in step.
     */
    private val pinnedCities: MutableStateFlow<Set<String>>
    private val onboardCityLocate: MutableStateFlow<OnboardCityLocate?>
    /**
     * Sent as device_id on every support request, which is how the server scopes the inbox to this
     * device.
     */
    val deviceId: String

    fun resetOnboardCityLocate() {
        onboardCityLocate.value = null
    }

    fun reportOnboardCityError(message: String) {
        onboardCityLocate.value = OnboardCityLocate("error", message)
    }

    fun reportOnboardCityDone(name: String) {
        onboardCityLocate.value = OnboardCityLocate("done", name)
    }

    /**
     * Unknown slugs are ignored, and reselecting the current city does nothing, so no refresh is
     * started.
     */
    fun selectCity(slug: String) {
        val city = cities.value.firstOrNull { it.slug == slug } ?: return
        if (slug == citySlug.value) return
        refreshJob?.cancel()
        softRefreshJob?.cancel()
        selected.value = null
        addressInfo.value = null
        hazardAlerts.value = emptyList<HazardAlertItem>()
        hazardHistory.value = emptyList<HazardAlertItem>()
        hazardUnread.value = false
        weather.value = WeatherInfo(null, "", emptyList())
        weatherUnread.value = false
        cityRegionName.value = ""
        citySources.value = emptyList<CitySourceItem>()
        // An empty GeoJSON FeatureCollection rather than an empty string, so map layers always get
        // valid GeoJSON until new data arrives.
        districtsJson.value = """{"type":"FeatureCollection","features":[]}"""
        transitJson.value = """{"type":"FeatureCollection","features":[]}"""
        citySlug.value = slug
        cityName.value = city.name
        cityBeta.value = city.beta
        // Longitude goes first in the pair.
        cityCenter.value = Pair(city.centerLng, city.centerLat)
        cityBbox.value =
            if (city.east != 0.0 || city.north != 0.0) {
                listOf(city.west, city.south, city.east, city.north)
            } else {
                cityBbox.value
            }
        // Must run after center and bbox are assigned, because it reads their new values from the
        // flows.
        persistSelectedCity(slug, city.name, city.beta, cityCenter.value, cityBbox.value)
        // Lists are cleared before the cache is read, so only the new city's cached events can
        // appear before refresh() replaces them.
        events.value = emptyList<EventItem>()
        pulseEvents.value = emptyList<EventItem>()
        hydrateEventsFromCache(slug)
        status.value = "Обновляем…"
        // A null progress value is used while no fraction is known.
        progress.value = null
        refresh()
    }

    fun togglePinCity(slug: String) {
        // A copy is edited and then assigned. Changing the current set in place and assigning it
        // back would compare equal, so the StateFlow would not emit. It also means the set given
        // to prefs is never modified later.
        val cur = pinnedCities.value.toMutableSet()
        if (cur.contains(slug)) cur.remove(slug) else cur.add(slug)
        pinnedCities.value = cur
        prefs.edit().putStringSet("pinned_cities", cur).apply()
    }

    // Закреплённые города идут первыми
    fun citiesOrdered(): List<CityInfo> {
        val pinned = pinnedCities.value
        // compareByDescending on a Boolean puts true first, so pinned cities lead, and each group
        // is sorted by name. With pinned = {b}, cities named A, B, C give B, A, C.
        return cities.value.sortedWith(
            compareByDescending<CityInfo> { it.slug in pinned }.thenBy { it.name },
        )
    }

    fun setShowBus(value: Boolean) {
        showBus.value = value
        prefs.edit().putBoolean("bus", value).apply()
    }

    /**
     * Works like togglePinCity: a second call with the same ref restores the route.
     */
    fun toggleBusRoute(ref: String) {
        val cur = hiddenRoutes.value.toMutableSet()
        if (cur.contains(ref)) cur.remove(ref) else cur.add(ref)
        hiddenRoutes.value = cur
        prefs.edit().putStringSet("hidden_routes", cur).apply()
    }

    fun toggleDistrict(id: String) {
        val cur = hiddenDistricts.value.toMutableSet()
        if (cur.contains(id)) cur.remove(id) else cur.add(id)
        hiddenDistricts.value = cur
        prefs.edit().putStringSet("hidden_districts", cur).apply()
    }

    fun setShowAreas(value: Boolean) {
        showAreas.value = value
        prefs.edit().putBoolean("areas", value).apply()
    }

    fun setShowNewsAreas(value: Boolean) {
        showNewsAreas.value = value
        prefs.edit().putBoolean("news_areas", value).apply()
    }

    fun setRoadMarkStyle(value: RoadMarkStyle) {
        roadMarkStyle.value = value
        prefs.edit().putString("road_mark_style", value.pref).apply()
    }

    fun setSortNear(value: Boolean) {
        sortNear.value = value
        prefs.edit().putBoolean("near", value).apply()
        // Turning near-sorting off also clears its hint, so no stale distance text stays visible.
        if (!value) nearHint.value = ""
    }

    fun setNearHint(text: String) {
        nearHint.value = text
    }

    /**
     * Rebuilds support state from an inbox JSON reply. A missing "chats" or "messages" array
     * counts as empty. Chats without a positive id are dropped. When withTicket is false, status
     * and message lines are left untouched, so a list-only refresh does not wipe an open ticket.
     */
    private fun applyInbox(json: JSONObject, withTicket: Boolean) {
        supportEmail.value = json.optString("email").ifBlank { "help@support.example" }
        supportHint.value = json.optString("hint")
        val chatsArr = json.optJSONArray("chats") ?: JSONArray()
        val chats = mutableListOf<SupportChatBrief>()
        for (i in 0 until chatsArr.length()) {
            val c = chatsArr.optJSONObject(i) ?: continue
            val id = c.optInt("id")
            if (id <= 0) continue
            chats.add(
                SupportChatBrief(
                    id = id,
                    status = c.optString("status"),
                    title = c.optString("title").ifBlank { "Чат Поддержки" },
                ),
            )
        }
        supportChats.value = chats
        if (!withTicket) return
        supportStatus.value = json.optString("status")
        val msgs = json.optJSONArray("messages") ?: JSONArray()
        val lines = mutableListOf<SupportLine>()
        for (i in 0 until msgs.length()) {
            val m = msgs.optJSONObject(i) ?: continue
            val sender = m.optString("sender")
            // "user" marks the device's own messages and "system" marks internal ones. Any other
            // sender is neither, which includes agents.
            lines.add(
                SupportLine(
                    mine = sender == "user",
                    text = m.optString("text"),
                    at = m.optString("at"),
                    internal = sender == "system",
                ),
            )
        }
        supportLines.value = lines
    }

    /** Только список чатов, без сообщений выбранного обращения. */
    fun refreshSupportList() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Network or parse failures are swallowed, so on error the previous list simply
                // stays.
                val json = JSONObject(getText("${server.value}/api/support/inbox?device_id=$deviceId"))
                applyInbox(json, false)
            } catch (_: Exception) {
            }
        }
    }

    /** Список чатов и сообщения выбранного обращения. */
    fun refreshSupportTicket(ticketId: Int) {
        // Non-positive ids are rejected, matching applyInbox's rule that valid chat ids are
        // positive.
        if (ticketId <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val json =
                    JSONObject(
                        getText("${server.value}/api/support/inbox?device_id=$deviceId&ticket_id=$ticketId"),
                    )
                applyInbox(json, true)
            } catch (_: Exception) {
            }
        }
    }

    fun consumeSupportFocus() {
        // 0 is the value meaning that no chat is waiting to be focused.
        supportFocus.value = 0
    }

    /** Подписи под полями нового обращения в зависимости от статуса. */
    fun primeSupportTicket(status: String) {
        // Clears old messages at once, so a newly opened ticket never shows the previous ticket's
        // lines while its own are loading.
        supportStatus.value = status
        supportLines.value = emptyList()
        supportHint.value =
            when (status) {
                "closed" -> "Обращение закрыто. Новые сообщения не доходят."
                "pending" -> "Ждём, пока агент примет обращение. Написать можно сразу."
                else -> ""
            }
    }

    /** Закрыть обращение на сервере. */
    fun closeSupport(ticketId: Int) {
        if (ticketId <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val body =
                    JSONObject().apply {
                        put("device_id", deviceId)
                        put("ticket_id", ticketId)
                    }.toString()
                // The reply is read inside use so the response is closed on every path, including
                // the early return.
                apiHttp.newCall(
                    Request.Builder()
                        .url("${server.value}/api/support/tickets/close")
                        .post(body.toRequestBody("application/json".toMediaType()))
                        .build(),
                ).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        // Error bodies that are not JSON, or that have no "detail", leave the hint
                        // unchanged.
                        val detail = runCatching { JSONObject(text).optString("detail") }.getOrDefault("")
                        if (detail.isNotBlank()) supportHint.value = detail
                        return@use
                    }
                    // A successful reply is parsed as a full inbox with ticket. If it is not valid
                    // JSON, the catch below shows the generic failure hint.
                    applyInbox(JSONObject(text), true)
                }
            } catch (_: Exception) {
                // Also reached on network errors, so the user always gets some feedback when
                // closing fails.
                supportHint.value = "Не удалось закрыть обращение"
            }
        }
    }

}
