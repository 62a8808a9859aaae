/*
 * Holds the app's notification settings and saved places for a view model, keeping each value both
 * in a MutableStateFlow and in the "radar" shared preferences. Places are stored as a JSON array
 * and read back with their coordinates, radius and color checked. Before each device sync, every
 * setting is written to prefs, and the server is asked for places when the local list is empty or
 * unreadable. A file download writes to a temporary file and reports progress as it goes, and
 * small blocking HTTP helpers serve the text and JSON endpoints.
 */
package ru.elviria.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class RadarModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = application.getSharedPreferences("radar", Context.MODE_PRIVATE)
    /**
     * Client for short API calls: each call is capped at 60 seconds.
     */
    private val apiHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Used by download, so reads may wait 90 seconds and a whole call may take 180 seconds for a
     * large body.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()
    /**
     * Fraction of the current download copied so far, from bytes copied divided by the content
     * length.
     */
    private val progress = MutableStateFlow(0f)
    private val places = MutableStateFlow(loadPlaces())
    private val notifyRoads = MutableStateFlow(prefs.getBoolean("notify_roads", true))
    private val notifyRoutes = MutableStateFlow(prefs.getBoolean("notify_routes", true))
    private val notifyMode = MutableStateFlow(prefs.getString("notify_mode", "basic") ?: "basic")
    private val notifyHazard = MutableStateFlow(prefs.getBoolean("notify_hazard", true))
    private val notifyWeather = MutableStateFlow(prefs.getBoolean("notify_weather", true))
    private val notifyCategories = MutableStateFlow(
        prefs.getString("notify_categories", "roads,police,cameras,accidents,weather,social,banki")
        ?: "roads,police,cameras,accidents,weather,social,banki",
    )
    /**
     * Set while a remote place restore is running, and left set once a restore settles the list,
     * so at most one fetch happens at a time.
     */
    private val placesRestoreGate = AtomicBoolean(false)
    private val citySlug = MutableStateFlow(prefs.getString("city", "ryazan") ?: "ryazan")

    /**
     * Every setting is written to prefs before DeviceSync.syncFromPrefs runs, so that call sees
     * current values; this blocks and must run off the main thread.
     */
    private fun syncDevice(slug: String = citySlug.value) {
        prefs.edit()
            .putString("city", slug)
            .putBoolean("notify_roads", notifyRoads.value)
            .putBoolean("notify_routes", notifyRoutes.value)
            .putString("notify_mode", notifyMode.value)
            .putBoolean("notify_hazard", notifyHazard.value)
            .putBoolean("notify_weather", notifyWeather.value)
            .putString("notify_categories", notifyCategories.value)
            .apply()
        // Runs before DeviceSync so that any places restored from the server are already in prefs.
        restorePlacesBeforeSync()
        DeviceSync.syncFromPrefs(getApplication())
    }

    /**
     * An empty string parses as an empty array, while text such as "{" fails to parse and counts
     * as unreadable; only an unreadable list, or an empty one not yet marked known, reaches the
     * server fetch.
     */
    private fun restorePlacesBeforeSync() {
        val raw = prefs.getString("places", null)?.trim().orEmpty()
        val parsed = if (raw.isEmpty()) JSONArray() else runCatching { JSONArray(raw) }.getOrNull()
        val unreadable = raw.isNotEmpty() && parsed == null
        val localCount = parsed?.length() ?: 0
        val placesKnown = prefs.getBoolean("places_known", false)
        if (!unreadable && localCount > 0) {
            prefs.edit().putBoolean("places_known", true).apply()
            return
        }
        // An empty local list that is already known to be empty needs no restore.
        if (!unreadable && localCount == 0 && placesKnown) return
        if (!placesRestoreGate.compareAndSet(false, true)) return
        // Any exception from the blocking fetch becomes null and is handled as a failed fetch.
        val remote = runCatching { DeviceSync.fetchPlacesBlocking(getApplication()) }.getOrNull()
        if (remote == null) {
            // Clearing the gate lets a later sync try the fetch again.
            placesRestoreGate.set(false)
            return
        }
        if (remote.isNotEmpty()) {
            // The gate stays set, so later syncs in this model skip the fetch.
            writePlaces(remote)
            return
        }
        // The server has no places and the local list is an empty array, so an empty list is
        // recorded as known.
        if (!unreadable) {
            prefs.edit().putBoolean("places_known", true).apply()
            return
        }
        // The server is empty but local data is unreadable: places_known is left as it was, so the
        // next sync fetches again.
        placesRestoreGate.set(false)
    }

    /**
     * Updates the flow first, then persists the list with the keys loadPlaces reads, and marks the
     * list as known.
     */
    private fun writePlaces(next: List<PlaceItem>) {
        places.value = next
        val array = JSONArray()
        for (p in next) {
            array.put(JSONObject()
                .put("label", p.label)
                .put("lng", p.lng)
                .put("lat", p.lat)
                .put("radiusM", p.radiusM)
                .put("color", p.color))
        }
        prefs.edit()
            .putString("places", array.toString())
            .putBoolean("places_known", true)
            .apply()
    }

    private fun download(url: String, target: File) {
        // The target is replaced only after the whole body has been copied, so a failed download
        // leaves the previous file untouched.
        val temp = File(target.parentFile, "${target.name}.part")
        val request = Request.Builder().url(url).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Карта не скачалась: ${response.code}")
            val body = response.body ?: error("Пустой ответ")
            // An unknown length is reported as -1 and becomes 1, which keeps the division below
            // from dividing by zero.
            val total = body.contentLength().coerceAtLeast(1L)
            body.byteStream().use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                    var copied = 0L
                    var read = input.read(buffer)
                    while (read >= 0) {
                        output.write(buffer, 0, read)
                        copied += read
                        progress.value = copied.toFloat() / total.toFloat()
                        read = input.read(buffer)
                    }
                }
            }
        }
        if (target.exists()) target.delete()
        if (!temp.renameTo(target)) error("Не удалось сохранить карту")
    }

    suspend fun loadPrivacyText(): String = withContext(Dispatchers.IO) {
        // Any failure, whether network, status or empty body, yields an empty string.
        runCatching { getText("${server.value}/api/privacy") }.getOrDefault("")
    }

    private fun getText(url: String): String {
        val request = Request.Builder().url(url).build()
        apiHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Сервер ответил ${response.code}")
            return response.body?.string() ?: error("Пустой ответ")
        }
    }

    private fun getJson(url: String): JSONObject = JSONObject(getText(url))

    private fun post(url: String, json: String) {
        val body = json.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(url).post(body).build()
        // The response is closed unread; only transport failures throw, and the status is not
        // checked.
        apiHttp.newCall(request).execute().use { }
    }

    private fun put(url: String, json: String) {
        val body: RequestBody = json.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(url).put(body).build()
        apiHttp.newCall(request).execute().use { }
    }

    /**
     * If the stored text does not parse, the whole result is an empty list.
     */
    private fun loadPlaces(): List<PlaceItem> = runCatching {
        val array = JSONArray(prefs.getString("places", "[]") ?: "[]")
        buildList {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                // Entries without both coordinates, or with coordinates isValidMapCoord rejects,
                // are skipped rather than failing the load.
                if (item.isNull("lng") || item.isNull("lat")) continue
                val lng = item.optDouble("lng", Double.NaN)
                val lat = item.optDouble("lat", Double.NaN)
                if (!isValidMapCoord(lng, lat)) continue
                add(PlaceItem(
                    label = item.optString("label"),
                    lng = lng,
                    lat = lat,
                    radiusM = item.optInt("radiusM", item.optInt("radius_m", 800)).coerceIn(50, 20000),
                    color = item.optString("color").ifBlank { "#C4A035" },
                ))
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Ids are kept as strings in a string set; any entry that does not parse as an Int is dropped.
     */
    private fun loadSeen() = prefs.getStringSet("seen", emptySet())
        ?.mapNotNull { it.toIntOrNull() }
        ?.toSet()
        ?: emptySet()

    /**
     * The local write happens at once on the caller's thread; syncing runs on IO, and its errors
     * are ignored.
     */
    private fun storePlaces(next: List<PlaceItem>) {
        writePlaces(next)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                syncDevice()
            } catch (e: Exception) {
                // Sync errors are ignored.
            }
        }
    }

    private data class SavedCity(
        val slug: String,
        val name: String,
        val beta: Boolean,
        val center: Pair<Double, Double>,
        val bbox: List<Double>,
    )
}
