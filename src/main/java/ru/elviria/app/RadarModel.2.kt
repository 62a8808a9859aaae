/*
 * Android view model that holds the app's settings, selected city and feed lists as
 * MutableStateFlows. Each flow is seeded from the "radar" SharedPreferences when the model is
 * built, and setters change it by updating the flow before saving with apply(). restoreSavedCity
 * rebuilds the selected city through a chain of fallbacks: preferences, then the on-disk city list
 * cache, then CITY_BOOT, then hardcoded defaults. persistSelectedCity writes the same keys back.
 * hydrateEventsFromCache fills the private events and pulseEvents flows from per-city cache files.
 */
package ru.elviria.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class RadarModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every initializer below reads prefs, so it must come first; Kotlin runs property
     * initializers in declaration order.
     */
    private val prefs = application.getSharedPreferences("radar", Context.MODE_PRIVATE)
    private val darkTheme = MutableStateFlow(prefs.getBoolean("dark_v2", defaultDarkTheme()))
    /**
     * A stored value is clamped to the same range setUiScale uses, so a stored 2.0 reads as 1.25.
     */
    private val uiScale = MutableStateFlow(prefs.getFloat("ui_scale", 1f).coerceIn(0.75f, 1.25f))
    private val events = MutableStateFlow<List<EventItem>>(emptyList())
    private val pulseEvents = MutableStateFlow<List<EventItem>>(emptyList())
    /**
     * toSet gives the flow its own set instead of the instance returned by getStringSet.
     */
    val hiddenRoutes = MutableStateFlow(prefs.getStringSet("hidden_routes", emptySet())?.toSet() ?: emptySet())
    val hiddenDistricts = MutableStateFlow(prefs.getStringSet("hidden_districts", emptySet())?.toSet() ?: emptySet())
    val showAreas = MutableStateFlow(prefs.getBoolean("show_areas", true))
    val showNewsAreas = MutableStateFlow(prefs.getBoolean("show_news_areas", true))
    val roadMarkStyle = MutableStateFlow(loadRoadMarkStyle(prefs))
    val sortNear = MutableStateFlow(prefs.getBoolean("sort_near", false))
    val userHere = MutableStateFlow<Pair<Double, Double>?>(null)
    val userFly = MutableStateFlow(0)
    val nearHint = MutableStateFlow("")
    val supportEmail = MutableStateFlow("")
    val supportHint = MutableStateFlow("")
    val supportLines = MutableStateFlow<List<SupportLine>>(emptyList())
    val supportChats = MutableStateFlow<List<SupportChatBrief>>(emptyList())
    val supportStatus = MutableStateFlow("")
    val supportFocus = MutableStateFlow(0)
    val supportBusy = MutableStateFlow(false)
    /**
     * Only tabs 0 and 1 exist; a stored 5 reads as 1 and a stored -1 as 0.
     */
    val feedTab = MutableStateFlow(prefs.getInt("feed_tab", 0).coerceIn(0, 1))
    val cityRegionName = MutableStateFlow("")
    val citySources = MutableStateFlow<List<CitySourceItem>>(emptyList())
    val notifyRoads = MutableStateFlow(prefs.getBoolean("notify_roads", false))
    val notifyRoutes = MutableStateFlow(prefs.getBoolean("notify_routes", true))
    val notifyMode = MutableStateFlow(prefs.getString("notify_mode", "priority") ?: "priority")
    /** Вибро на новые уведомления */
    val notifyVibrate = MutableStateFlow(prefs.getBoolean("notify_vibrate", true))
    val notifyHazard = MutableStateFlow(prefs.getBoolean("notify_hazard", false))
    val notifyWeather = MutableStateFlow(false)
    val notifyCategories = MutableStateFlow(prefs.getString("notify_categories", "") ?: "")
    /** Тихие часы: не дёргать вибро/пушем ночью */
    val quietHours = MutableStateFlow(prefs.getBoolean("quiet_hours", false))
    /**
     * The defaults are 22*60 = 1320 and 7*60 = 420, so by default the start is greater than the
     * end.
     */
    val quietStartMinute = MutableStateFlow(prefs.getInt("quiet_start", 22 * 60))
    val quietEndMinute = MutableStateFlow(prefs.getInt("quiet_end", 7 * 60))
    /** ID событий, скрытых из ленты пользователем */
    val hiddenIds = MutableStateFlow(prefs.getStringSet("hidden_ids", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet())
    /** Скрывать карточки, которые уже открывали (запоминаем просмотренные id). */
    val hideViewed = MutableStateFlow(prefs.getBoolean("hide_viewed", true))
    /**
     * Ids are stored as strings; entries that do not parse as Int are dropped by mapNotNull.
     */
    val seenIds = MutableStateFlow(prefs.getStringSet("seen_ids", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet())
    /**
     * Reading the key and parsing the JSON are each wrapped in runCatching, so a missing key, a
     * wrong type or malformed JSON all give a blank AddressInfo with NaN coordinates. Inside valid
     * JSON, missing text fields become "" and missing lng or lat become NaN.
     */
    val addressInfo = MutableStateFlow(runCatching { prefs.getString("addr_info", null) }.getOrNull()?.let { runCatching { val j = JSONObject(it); AddressInfo(j.optString("address"), j.optString("city"), j.optString("locality"), j.optString("district"), j.optDouble("lng", Double.NaN), j.optDouble("lat", Double.NaN)) }.getOrNull() } ?: AddressInfo("", "", "", "", Double.NaN, Double.NaN))
    val cities = MutableStateFlow<List<CityInfo>>(emptyList())
    val citySlug = MutableStateFlow(prefs.getString("city", "zelenodolsk") ?: "zelenodolsk")
    val cityName: MutableStateFlow<String>
    val cityBeta: MutableStateFlow<Boolean>
    val cityCenter: MutableStateFlow<Pair<Double, Double>>
    val cityBbox: MutableStateFlow<List<Double>>
    val profileName: MutableStateFlow<String>
    val pinnedCities: MutableStateFlow<Set<String>>
    val onboardDone: MutableStateFlow<Boolean>
    val onboardCityLocate: MutableStateFlow<OnboardCityLocate>
    val privacyAccepted: MutableStateFlow<Boolean>
    val appUpdate: MutableStateFlow<AppUpdateInfo>
    val installedFromRustore: Boolean
    val deviceId: String

    /**
     * Сохранённый город: сначала настройки, затем кэш списка городов на диске,
     * затем встроенный профиль города.
     */
    private fun restoreSavedCity(prefs: SharedPreferences, citiesCache: File): SavedCity {
        // A missing or blank slug falls back to "zelenodolsk".
        val slug = prefs.getString("city", "zelenodolsk")?.trim().orEmpty().ifBlank { "zelenodolsk" }
        val savedName = prefs.getString("city_name", null)?.trim().orEmpty()
        var beta = prefs.getBoolean("city_beta", false)
        var center = Double.NaN to Double.NaN
        // A partial box is discarded, not used: "1,2,3,4" gives [1.0, 2.0, 3.0, 4.0], but
        // "1,x,3,4" loses x, has 3 values, fails takeIf and becomes an empty list.
        var bbox: List<Double> = run {
            val raw = prefs.getString("city_bbox", null)
            if (raw == null) emptyList()
            else raw.split(",").mapNotNull { it.trim().toDoubleOrNull() }
                .takeIf { it.size == 4 && it.all { v -> v.isFinite() } }.orEmpty()
        }
        var name = savedName
        // The NaN defaults make the check fail when the keys are absent. Stored values are Float,
        // so the center loses precision compared with Double.
        if (isValidMapCoord(prefs.getFloat("city_lng", Float.NaN).toDouble(), prefs.getFloat("city_lat", Float.NaN).toDouble()))
            center = prefs.getFloat("city_lng", Float.NaN).toDouble() to prefs.getFloat("city_lat", Float.NaN).toDouble()
        // The cache is read only when some field is still missing. Its beta always replaces the
        // saved flag, while name, center and bbox only fill gaps.
        if (name.isBlank() || !isValidMapCoord(center.first, center.second) || bbox.size != 4) {
            val cached = cityFromCacheFile(citiesCache, slug)
            if (cached != null) {
                if (name.isBlank()) name = cached.name
                beta = cached.beta
                if (!isValidMapCoord(center.first, center.second) && isValidMapCoord(cached.centerLng, cached.centerLat))
                    center = cached.centerLng to cached.centerLat
                // cityFromCacheFile returns 0.0 for every side when bbox is absent, so a box with
                // both east and north at zero is treated as missing.
                if (bbox.size != 4 && (cached.east != 0.0 || cached.north != 0.0))
                    bbox = listOf(cached.west, cached.south, cached.east, cached.north)
            }
        }
        if (name.isBlank() || !isValidMapCoord(center.first, center.second) || bbox.size != 4) {
            CITY_BOOT[slug]?.let { p ->
                if (name.isBlank()) name = p.name
                // Unlike the cache step, the built-in beta is used only when no city_beta key was
                // ever saved.
                if (!prefs.contains("city_beta")) beta = p.beta
                if (!isValidMapCoord(center.first, center.second)) center = p.center
                if (bbox.size != 4) bbox = p.bbox
            }
        }
        // If nothing else supplied a name, a slug other than zelenodolsk keeps the slug itself as
        // its name. In that case bbox may still be empty when the method returns.
        if (name.isBlank()) name = if (slug == "zelenodolsk") "Зеленодольск" else slug
        if (!isValidMapCoord(center.first, center.second)) center = if (slug == "zelenodolsk") 48.5097 to 55.8478 else 0.0 to 0.0
        // List order is west, south, east, north, the same as the cache mapping.
        if (bbox.size != 4 && slug == "zelenodolsk") bbox = listOf(48.46, 55.8, 48.56, 55.9)
        return SavedCity(slug, name, beta, center, bbox)
    }
    private fun cityFromCacheFile(file: File, slug: String): CityInfo? {
        // A missing file or a read error returns null without parsing.
        val text = runCatching { if (file.exists()) file.readText() else null }.getOrNull() ?: return null
        // Any JSON error ends the whole lookup with null. Entries with a matching slug but no
        // center, or an invalid one, are skipped, so the first valid match wins.
        return runCatching {
            val arr = JSONArray(text)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (o.optString("slug") != slug) continue
                val c = o.optJSONArray("center") ?: continue
                val b = o.optJSONArray("bbox")
                val lng = c.optDouble(0, Double.NaN)
                val lat = c.optDouble(1, Double.NaN)
                if (!isValidMapCoord(lng, lat)) continue
                return CityInfo(
                    slug = slug,
                    name = o.optString("name").ifBlank { slug },
                    centerLng = lng, centerLat = lat,
                    west = b?.optDouble(0, 0.0) ?: 0.0,
                    south = b?.optDouble(1, 0.0) ?: 0.0,
                    east = b?.optDouble(2, 0.0) ?: 0.0,
                    north = b?.optDouble(3, 0.0) ?: 0.0,
                    beta = o.optBoolean("beta", false),
                )
            }
            null
        }.getOrNull()
    }
    /**
     * Center and bbox are written only when valid. An invalid value leaves the earlier stored keys
     * in place instead of clearing them.
     */
    private fun persistSelectedCity(slug: String, name: String, beta: Boolean, center: Pair<Double, Double>, bbox: List<Double>) {
        val edit = prefs.edit()
            .putString("city", slug)
            .putString("city_name", name)
            .putBoolean("city_beta", beta)
        if (isValidMapCoord(center.first, center.second))
            edit.putFloat("city_lng", center.first.toFloat()).putFloat("city_lat", center.second.toFloat())
        if (bbox.size == 4 && bbox.all { it.isFinite() })
            edit.putString("city_bbox", bbox.joinToString(","))
        // apply() saves asynchronously; the flows are not touched here.
        edit.apply()
    }
    /**
     * Кэш пульса важнее кэша событий. Если чтение сломалось, оба файла кэша удаляются
     * и ленты очищаются.
     */
    private fun hydrateEventsFromCache(slug: String) {
        // The inner runCatching turns a parse failure into null and falls through to the other
        // cache. The outer one catches errors from reading or filtering.
        runCatching {
            val pulseRaw = readCache("pulse", slug)
            val pulseCached = pulseRaw?.let { runCatching { parseEvents(it) }.getOrNull() }
            val eventsRaw = readCache("events", slug)
            val eventsCached = eventsRaw?.let { runCatching { parseEvents(it) }.getOrNull() }
            // The pulse list is kept whole, expired items included, while events gets only the
            // items that have not expired. Without a pulse cache, both flows get the same filtered
            // events list, or empty lists if that cache is missing too.
            if (pulseCached != null) {
                pulseEvents.value = pulseCached
                events.value = pulseCached.filter { !it.expired }
            } else {
                val list = eventsCached.orEmpty().filter { !it.expired }
                events.value = list
                pulseEvents.value = list
            }
        }.onFailure {
            // Each delete is wrapped separately, so a failure on one file does not skip the other.
            runCatching { cacheFile("events", slug).delete() }
            runCatching { cacheFile("pulse", slug).delete() }
            events.value = emptyList()
            pulseEvents.value = emptyList()
        }
    }
    /** Имя из онбординга, без пробелов по краям и не длиннее 40 символов. */
    fun setProfileName(value: String) {
        // For example, "  abc  " becomes "abc", and a 50-character name keeps its first 40
        // characters.
        val clean = value.trim().take(40)
        profileName.value = clean
        prefs.edit().putString("profile_name", clean).apply()
    }
    fun setDark(value: Boolean) {
        darkTheme.value = value
        prefs.edit().putBoolean("dark_v2", value).apply()
        // The theme flow and preference are updated before refreshStyleOnly runs.
        refreshStyleOnly()
    }
    /** Масштаб интерфейса шагом 0.05. */
    fun setUiScale(value: Float) {
        if (!value.isFinite()) return
        // Rounds to the nearest 0.05, then clamps: 1.07 × 20 = 21.4, rounded to 21, divided by 20
        // gives 1.05, while 1.4 stays 1.4 and is clamped to 1.25. NaN or infinity returns early
        // without any change.
        val rounded = (kotlin.math.round(value * 20f) / 20f).coerceIn(0.75f, 1.25f)
        uiScale.value = rounded
        prefs.edit().putFloat("ui_scale", rounded).apply()
    }
}
