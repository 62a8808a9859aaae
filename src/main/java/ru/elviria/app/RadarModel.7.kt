/*
 * Keeps the screen state for the selected city: saved places, the local set of viewed event ids,
 * the event filter and sort, a background refresh of all city data and the app update check.
 * Places and the viewed set are written to the "radar" preferences on every change, so they
 * survive restarts. refresh() cancels any earlier refresh and runs the loaders one after another
 * on the IO dispatcher, then clears leftover status text and progress. It acts on these only if
 * the city has not changed meanwhile. filteredEvents() reads several flows at call time and
 * returns a fresh list, so callers must call it again after those flows change.
 */
package ru.elviria.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// This file is an excerpt of the class RadarModel. It holds the part that records
// app statistics, edits the user's saved places, filters and sorts events, refreshes
// the selected city and checks for an app update. The members used here are declared
// in the other parts of the class:
//   fun getServer(): MutableStateFlow<String>
//   fun getStatus(): MutableStateFlow<String>
//   fun getProgress(): MutableStateFlow<Float>
//   fun getPlaces(): MutableStateFlow<List<PlaceItem>>
//   fun getCitySlug(): MutableStateFlow<String>
//   fun getDeviceId(): String
//   private fun loadCityInfoSync(slug: String)
//   private fun ensureMap(slug: String)
//   private fun loadCities(slug: String)
//   private fun loadDistricts(slug: String)
//   private fun loadEvents(slug: String)
//   private fun loadPulseEvents(slug: String)
//   private fun loadWeather(slug: String)
//   private fun loadHazardAlerts(slug: String)
//   private fun loadTransit(slug: String)
//   private fun syncDevice(slug: String)
//   fun getText(url: String): String
//   private fun storePlaces(next: List<PlaceItem>)
class RadarModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the keys "hide_viewed", "seen" and "update_dismissed_code" used below.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("radar", Context.MODE_PRIVATE)

    /**
     * The 8-second call timeout caps the whole request, even though the connect and read limits
     * together allow 10 seconds.
     */
    private val apiHttp = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    val server = MutableStateFlow(BuildConfig.DEFAULT_SERVER)
    val status = MutableStateFlow("Обновляем…")

    /**
     * Stays null until checkAppUpdate finds a newer version that was not dismissed, and nothing
     * here resets it.
     */
    val appUpdate = MutableStateFlow<AppUpdateInfo?>(null)

    val updateCheckStatus = MutableStateFlow("")

    val places = MutableStateFlow(loadPlaces())

    /** Новое событие = не просмотрено. Отметка локальная, на устройстве. */
    val hideViewed = MutableStateFlow(prefs.getBoolean("hide_viewed", false))
    /**
     * Preferences keep only string sets, so ids are stored as text, and entries that do not parse
     * as Int are dropped on load.
     */
    private val seenIds = MutableStateFlow(prefs.getStringSet("seen", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet())
    /**
     * The whole set is rewritten on each call, and apply() writes it to disk in the background.
     */
    fun markSeen(id: Int) { seenIds.value = seenIds.value + id; prefs.edit().putStringSet("seen", seenIds.value.map { it.toString() }.toSet()).apply() }
    /**
     * Replaces the set rather than merging, so ids of events no longer in the list fall out of it.
     */
    fun markAllSeen() { seenIds.value = events.value.map { it.id }.toSet(); prefs.edit().putStringSet("seen", seenIds.value.map { it.toString() }.toSet()).apply() }

    /**
     * Holds the pair as (lng, lat), matching the order of addPlace's arguments.
     */
    val userHere = MutableStateFlow<Pair<Double, Double>?>(null)
    fun addPlace(label: String, lng: Double, lat: Double, radiusM: Int, color: String = "#C4A035") {
        if (!isValidMapCoord(lng, lat)) return
        // Invalid coordinates are silently ignored, a blank label or colour gets its default, and
        // the radius is clamped: 10 becomes 50 and 50000 becomes 20000.
        storePlaces(places.value + PlaceItem(label.ifBlank { "Точка" }, lng, lat, radiusM.coerceIn(50, 20_000), color.ifBlank { "#C4A035" }))
    }

    fun updatePlace(index: Int, label: String, lng: Double, lat: Double, radiusM: Int, color: String) {
        if (!isValidMapCoord(lng, lat)) return
        val current = places.value.toMutableList()
        // An index outside the list is ignored, and nothing is stored in that case.
        if (index in current.indices) { current[index] = PlaceItem(label.ifBlank { "Точка" }, lng, lat, radiusM.coerceIn(50, 20_000), color.ifBlank { "#C4A035" }); storePlaces(current) }
    }

    /**
     * An index out of range leaves the list unchanged, but it is still passed to storePlaces.
     */
    fun removePlace(index: Int) { storePlaces(places.value.filterIndexed { i, _ -> i != index }) }

    /** Возвращает false, когда уже есть точка «Дом» или геолокация ещё не получена. */
    fun suggestHomeAtUser(radiusM: Int = 400): Boolean {
        val here = userHere.value ?: return false
        // Any label equal to "Дом", ignoring case, blocks the suggestion.
        if (places.value.any { it.label.equals("Дом", ignoreCase = true) }) return false
        addPlace("Дом", here.first, here.second, radiusM)
        return true
    }

    fun filteredEvents(): List<EventItem> {
        val base = events.value.filter {
            !it.expired && chipPass(it) && it.id !in hiddenIds.value && (!hideViewed.value || it.id !in seenIds.value)
        }.sortedByDescending { severityRank(it) }.distinctBy { it.title.trim().lowercase() }
        // sortedBy is stable, so events at equal distance keep their severity order.
        return if (sortNear.value) {
            val here = userHere.value
            // Сначала ближе всего к «сейчас», потом тяжесть — не всегда «дом».
            if (here != null) base.sortedBy { distanceKm(it, here.first, here.second) }
            else base.sortedBy { distanceToPlaces(it, places.value) }
        } else base
    }
    private fun severityRank(e: EventItem): Int = when (e.severity) {
        "high" -> 3
        "med" -> 2
        else -> 1
    }

    private fun chipPass(e: EventItem): Boolean {
        val ic = e.icon
        val cat = e.category
        // Any chip value not listed falls to the last branch, which keeps events whose icon is not
        // power, water, road or dtp and whose category has no "dtp".
        return when (chip.value) {
            "all" -> true
            "road" -> ic == "road" || cat.contains("road.close")
            "dtp" -> ic == "dtp" || cat.contains("dtp")
            "incident" -> cat.startsWith("incident.") && !cat.contains("utility") && !cat.contains("road") && !cat.contains("dtp")
            "power" -> ic == "power"
            "water" -> ic == "water"
            else -> ic !in setOf("power", "water", "road", "dtp") && !cat.contains("dtp")
        }
    }

    /**
     * Both jobs are cancelled when a refresh starts, so a new refresh replaces any running one.
     */
    private var refreshJob: Job? = null
    private var softRefreshJob: Job? = null

    /** Записывает событие в статистику приложения (тихо). */
    fun trackAppStat(eventId: Int, kind: String, url: String) {
        // The slug is captured before launch, so the stat goes to the city that was selected at
        // call time.
        val slug = citySlug.value
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val body = JSONObject().put("device_id", deviceId).put("kind", kind)
                if (url.isNotBlank()) body.put("url", url)
                // Every failure is swallowed and the response is closed without being read.
                apiHttp.newCall(
                    Request.Builder().url("${server.value}/api/cities/$slug/events/$eventId/app-stat")
                        .post(body.toString().toRequestBody("application/json".toMediaType())).build(),
                ).execute().close()
            } catch (_: Exception) {
            }
        }
    }

    fun refresh() {
        refreshJob?.cancel()
        softRefreshJob?.cancel()
        val slug = citySlug.value
        refreshJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // A throw from any loader not wrapped in runCatching skips all later steps and
                // goes to the catch below. Failures of districts, map and device sync are skipped.
                loadEvents(slug); loadPulseEvents(slug)
                runCatching { loadDistricts(slug) }
                loadTransit(slug)
                loadWeather(slug)
                loadHazardAlerts(slug)
                loadCityInfoSync(slug)
                runCatching { ensureMap(slug) } // карта не блокирует общую загрузку
                loadCities(slug)
                runCatching { syncDevice(slug) }
                checkAppUpdate()
                // Если загрузка упёрлась в сбой/отсутствие сети — сбросить статус и
                // убрать прогресс, иначе локальный error-текст остаётся на экране.
                if (citySlug.value == slug) {
                    val st = status.value
                    // Only these known progress or error texts are cleared. Any other status
                    // message stays on screen.
                    if (st == "Обновляем…" ||
                        st.contains("нет связи", true) || st.contains("ответил", true) ||
                        st.contains("не удалось", true) || st.contains("failed", true) ||
                        st.contains("ошиб", true) ||
                        st == "Открываем карту" || st == "Карта онлайн"
                    ) {
                        status.value = ""
                    }
                    progress.value = null
                }
            } catch (e: CancellationException) {
                // This branch must come before Exception, because CancellationException is itself
                // an Exception. The rethrow stops a cancel() from the next refresh from being
                // shown as an error.
                throw e
            } catch (e: Exception) {
                if (citySlug.value == slug) {
                    // A Throwable message can be null, so the fixed text is used then.
                    status.value = e.message ?: "Нет связи с сервером"
                    progress.value = null
                }
            }
        }
    }

    /** Возвращает true, если версия с сервера новее установленной (для ручной проверки). */
    private fun checkAppUpdate(force: Boolean = false): Boolean? {
        // With force, the stored dismissed code is ignored, so the dismissed version is offered
        // again.
        val dismissed = if (force) 0 else prefs.getInt("update_dismissed_code", 0)
        return try {
            val json = JSONObject(getText("${server.value}/api/app/version"))
            val code = json.optInt("version_code", 0)
            // The server's version_code is compared with the fixed number 29.
            val newer = code > 29
            // A dismissal hides only that exact version code, so a higher code is offered again.
            if (newer && code != dismissed) {
                appUpdate.value = AppUpdateInfo(
                    versionCode = code,
                    versionName = json.optString("version_name", ""),
                    apkUrl = json.optString("apk_url", "/download/gorodpuls.apk"),
                    apkSha256 = json.optString("apk_sha256", ""),
                    rustore = json.optString("rustore_url", "https://www.rustore.ru/catalog/app/ru.elviria.app"),
                )
            }
            // Returns newer even when the dismissal suppressed the notice. A fetch or JSON failure
            // gives null.
            newer
        } catch (_: Exception) { null }
    }
}
