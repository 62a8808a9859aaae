/*
 * Holds the app's user settings as state flows, each seeded from the "radar_prefs" shared
 * preferences when the model is created. Every setter updates its flow first and then writes the
 * same value back under the same key with an asynchronous apply. The notification setters, except
 * vibration and quiet hours, also launch syncDevice on the IO dispatcher and discard any failure.
 * It also picks the nearest loaded city to a point.
 */
package ru.elviria.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RadarModel(application: Application) : AndroidViewModel(application) {

    private val prefs = getApplication<Application>()
        .getSharedPreferences("radar_prefs", Context.MODE_PRIVATE)

    private val _server = MutableStateFlow(prefs.getString("server", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER)
    private val _chip = MutableStateFlow(prefs.getString("chip", "all") ?: "all")
    /**
     * Default tab is 1 when any variant tab id equals "live" ignoring case, otherwise 0; a stored
     * value always wins.
     */
    private val feedTab = MutableStateFlow(prefs.getInt("feed_tab", if (VARIANT.tabs.any { it.id.equals("live", true) }) 1 else 0))
    private val _notifyRoads = MutableStateFlow(prefs.getBoolean("notify_roads", true))
    private val _notifyRoutes = MutableStateFlow(prefs.getBoolean("notify_routes", true))
    private val _notifyMode = MutableStateFlow(prefs.getString("notify_mode", "all")!!.lowercase())
    private val _notifyVibrate = MutableStateFlow(prefs.getBoolean("notify_vibrate", true))
    private val _notifyHazard = MutableStateFlow(prefs.getBoolean("notify_hazard", false))
    private val _notifyWeather = MutableStateFlow(prefs.getBoolean("notify_weather", true))
    // "" = все включены (дефолт), "-" = все выкл, иначе csv включённых кодов
    private val _notifyCategories = MutableStateFlow(prefs.getString("notify_categories", "") ?: "")
    private val _quietHours = MutableStateFlow(prefs.getBoolean("quiet_hours", false))
    private val _quietStartMin = MutableStateFlow(loadQuietMinute("quiet_start_min", "quiet_start", 22))
    private val _quietEndMin = MutableStateFlow(loadQuietMinute("quiet_end_min", "quiet_end", 7))
    private val _hiddenIds = MutableStateFlow(
        prefs.getString("hidden", null)?.split(",")?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet(),
    )
    private val _hideViewed = MutableStateFlow(prefs.getBoolean("hide_viewed", true))

    private val _cities = MutableStateFlow<List<CityInfo>>(emptyList())
    private val _onboardDone = MutableStateFlow(prefs.getBoolean("onboard_done", false))
    private val _privacyAccepted = MutableStateFlow(prefs.getBoolean("privacy_ok", false))

    fun setNotifyRoads(value: Boolean) {
        _notifyRoads.value = value
        prefs.edit().putBoolean("notify_roads", value).apply()
        // Runs after the preference write; runCatching swallows any sync failure, so the local
        // setting stays changed even if the sync fails.
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    fun setNotifyRoutes(value: Boolean) {
        _notifyRoutes.value = value
        prefs.edit().putBoolean("notify_routes", value).apply()
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    /** all|map|places|off; иное значение → all. */
    fun setNotifyMode(value: String) {
        // Input is lowercased first, so "MAP" is stored as "map", while an unknown value such as
        // "sound" falls back to "all".
        val v = value.lowercase().let { if (it in setOf("all", "map", "places", "off")) it else "all" }
        _notifyMode.value = v
        prefs.edit().putString("notify_mode", v).apply()
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    fun setNotifyVibrate(value: Boolean) {
        _notifyVibrate.value = value
        prefs.edit().putBoolean("notify_vibrate", value).apply()
    }

    fun setNotifyHazard(value: Boolean) {
        _notifyHazard.value = value
        prefs.edit().putBoolean("notify_hazard", value).apply()
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    fun setNotifyWeather(value: Boolean) {
        _notifyWeather.value = value
        prefs.edit().putBoolean("notify_weather", value).apply()
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    /** Включённые категории push-фильтра. */
    fun notifyCategoryChecked(): Set<String> {
        val all = notifyCategoryChoices.map { it.second }.toSet()
        val raw = _notifyCategories.value.trim()
        // An empty string means every category is on. "-" splits to ["-"], which matches no code,
        // so it yields an empty set. Stored codes that are no longer among the choices are
        // dropped.
        if (raw.isEmpty()) return all
        return raw.split(',').map { it.trim() }.filter { it in all }.toSet()
    }

    fun setNotifyCategories(checked: Set<String>) {
        val all = notifyCategoryChoices.map { it.second }
        // Order follows notifyCategoryChoices, not the caller's set, and unknown codes in checked
        // are ignored; with choices a,b,c and checked {c,a}, the stored value is "a,c".
        val on = all.filter { it in checked }
        val v = when {
            on.size == all.size -> ""
            on.isEmpty() -> "-"
            else -> on.joinToString(",")
        }
        // An unchanged value returns early, so no preference write and no sync happens.
        if (_notifyCategories.value == v) return
        _notifyCategories.value = v
        prefs.edit().putString("notify_categories", v).apply()
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    fun setQuietHours(value: Boolean) {
        _quietHours.value = value
        prefs.edit().putBoolean("quiet_hours", value).apply()
    }

    private fun loadQuietMinute(keyMin: String, legacyHour: String, defaultHour: Int): Int {
        // The minute key wins when present and is clamped to 0..1439. Otherwise the older hour key
        // is read and converted, so a stored hour 7 gives 420, and with neither key the default
        // hour 22 gives 1320.
        if (prefs.contains(keyMin)) return prefs.getInt(keyMin, defaultHour * 60).coerceIn(0, 23 * 60 + 59)
        val h = prefs.getInt(legacyHour, defaultHour).coerceIn(0, 23)
        return h * 60
    }

    fun setQuietStartMinute(minute: Int) {
        _quietStartMin.value = minute.coerceIn(0, 23 * 60 + 59)
        prefs.edit().putInt("quiet_start_min", _quietStartMin.value).apply()
    }

    fun setQuietEndMinute(minute: Int) {
        _quietEndMin.value = minute.coerceIn(0, 23 * 60 + 59)
        prefs.edit().putInt("quiet_end_min", _quietEndMin.value).apply()
    }

    fun finishOnboarding() {
        _onboardDone.value = true
        prefs.edit().putBoolean("onboard_done", true).apply()
    }

    fun acceptPrivacy() {
        _privacyAccepted.value = true
        prefs.edit().putBoolean("privacy_ok", true).apply()
    }

    /** Тихие часы по минутам от полуночи, в т.ч. через полночь (22:00–07:00). */
    fun inQuietHours(now: java.util.Calendar = java.util.Calendar.getInstance()): Boolean {
        if (!_quietHours.value) return false
        val s = _quietStartMin.value
        val e = _quietEndMin.value
        val m = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)
        // Equal start and end are treated as no quiet window at all.
        if (s == e) return false
        // The window is half-open. With start 1320 and end 420 it wraps midnight: 01:00 (m=60) is
        // quiet because 60 < 420, while 12:00 (m=720) is not. With start 60 and end 120, 02:00 is
        // already outside.
        return if (s < e) m in s until e else m >= s || m < e
    }

    fun setServer(value: String) {
        // Surrounding spaces and trailing slashes are removed before storing. A blank result is
        // stored as is, but on the next load it is replaced by DEFAULT_SERVER.
        val v = value.trim().trimEnd('/')
        _server.value = v
        prefs.edit().putString("server", v).apply()
        refresh()
    }

    fun setChip(value: String) {
        _chip.value = value
        prefs.edit().putString("chip", value).apply()
    }

    fun setFeedTab(value: Int) {
        feedTab.value = value
        prefs.edit().putInt("feed_tab", value).apply()
    }

    fun toggleHidden(id: Int) {
        val set = _hiddenIds.value.toMutableSet()
        // add returns false when the id is already present, so the same call toggles it out. An
        // empty set is stored as "", which reloads as an empty set because the blank piece fails
        // toIntOrNull.
        if (!set.add(id)) set.remove(id)
        _hiddenIds.value = set
        prefs.edit().putString("hidden", set.joinToString(",")).apply()
    }

    fun setHideViewed(v: Boolean) {
        _hideViewed.value = v
        prefs.edit().putBoolean("hide_viewed", v).apply()
    }

    /** Slug ближайшей загруженной площадки к точке (haversine). */
    fun nearestCitySlug(lng: Double, lat: Double): String? =
        _cities.value
            .filter { isValidMapCoord(it.centerLng, it.centerLat) }
            .minByOrNull { haversineM(lng, lat, it.centerLng, it.centerLat) }
            ?.slug

    /** Переключает площадку на ближайшую к точке. true = переключились. */
    fun applyNearestCity(lng: Double, lat: Double): Boolean {
        // When there is no nearest slug, the method returns false without calling selectCity.
        val slug = nearestCitySlug(lng, lat) ?: return false
        selectCity(slug)
        return true
    }

}
