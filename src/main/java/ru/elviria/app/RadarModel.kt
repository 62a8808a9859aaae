/*
 * Keeps the map screen's state in StateFlows. Most of them are seeded once from private shared
 * preferences, so settings outlast restarts, and the UI follows them by collecting the flows.
 * Kotlin runs property initializers and the init block in the order they are written. So every
 * preference read and the city restore from a cached file happen before init. Init then persists
 * the restored city, restores the nearby point, fills events from the cache, calls refresh and
 * schedules an update check. Two HTTP clients keep short API calls apart from long transfers.
 */
package ru.elviria.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.location.LocationListener
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * As an AndroidViewModel it gets the Application, and coroutines started in viewModelScope are
 * cancelled when the model is cleared.
 */
class RadarModel(app: Application) : AndroidViewModel(app) {
    companion object {
        /**
         * Bounds for uiScale: a stored 1.5 becomes 1.25 and a stored 0.5 becomes 0.75.
         */
        private const val UI_SCALE_MIN = 0.75f
        private const val UI_SCALE_MAX = 1.25f
    }

    private var activeLocationListener: LocationListener? = null
    private var locationTimeoutRunnable: Runnable? = null
    /**
     * Keeping the Job references is what allows these coroutines to be cancelled or checked later.
     */
    private var refreshJob: Job? = null
    private var softRefreshJob: Job? = null

    /**
     * The file is opened in private mode, and every initializer below reads from it synchronously
     * while the model is built.
     */
    private val prefs = app.getSharedPreferences("radar", Context.MODE_PRIVATE)
    /**
     * These OkHttp timeouts apply to each connect and each gap between reads or writes, not to the
     * call as a whole.
     */
    private val apiHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * The five-minute read timeout lets slow, long responses finish, and the write timeout keeps
     * the OkHttp default.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()
    /**
     * Runnables posted here run on the UI thread, whichever thread posts them.
     */
    private val locationHandler = Handler(Looper.getMainLooper())
    val darkTheme = MutableStateFlow(prefs.getBoolean("dark_v2", false))
    // Нечисловые и бесконечные значения заменяются на масштаб 1.0
    val uiScale = MutableStateFlow(
        prefs.getFloat("ui_scale", 1.0f)
            .takeIf { it.isFinite() }
            ?.coerceIn(UI_SCALE_MIN, UI_SCALE_MAX)
            ?: 1.0f,
    )
    val server = MutableStateFlow(savedServer(prefs))
    val status = MutableStateFlow("Открываем карту")
    /**
     * Nullable, so having no value can be told apart from 0f.
     */
    val progress = MutableStateFlow<Float?>(null)
    val events = MutableStateFlow<List<EventItem>>(emptyList())
    val pulseEvents = MutableStateFlow<List<EventItem>>(emptyList())
    /**
     * Starts as an empty GeoJSON FeatureCollection, so consumers can parse it before any real data
     * arrives.
     */
    val districtsJson = MutableStateFlow("{\"type\":\"FeatureCollection\",\"features\":[]}")
    val transitJson = MutableStateFlow("{\"type\":\"FeatureCollection\",\"features\":[]}")
    val places = MutableStateFlow(loadPlaces())
    val styleFile = MutableStateFlow<File?>(null)
    val selected = MutableStateFlow<EventItem?>(null)
    val weather = MutableStateFlow(WeatherInfo(null, "", emptyList()))
    val weatherUnread = MutableStateFlow(false)
    private var weatherSeenKey = prefs.getString("weather_seen_key", "").orEmpty()
    val hazardAlerts = MutableStateFlow<List<HazardAlertItem>>(emptyList())
    val hazardHistory = MutableStateFlow<List<HazardAlertItem>>(emptyList())
    val hazardUnread = MutableStateFlow(false)
    private var hazardSeenKey = prefs.getString("hazard_seen_key", "").orEmpty()
    /**
     * Parsed from a comma-separated string, and pieces that are not integers are dropped. For
     * example, "3,x,7" gives {3, 7}, and an empty string splits to [""], which gives an empty set.
     */
    private val hiddenHazardIds = MutableStateFlow(
        prefs.getString("hidden_hazards", "")?.split(",")?.mapNotNull { it.toIntOrNull() }?.toSet()
            ?: emptySet(),
    )
    val chip = MutableStateFlow(prefs.getString("chip", "all") ?: "all")
    private val imageCache = ImageCache()
    val showBus = MutableStateFlow(prefs.getBoolean("bus", false))
    /**
     * toSet() copies the set, because the set returned by getStringSet must not be modified.
     */
    private val hiddenRoutes = MutableStateFlow(prefs.getStringSet("hidden_routes", emptySet())?.toSet() ?: emptySet())
    private val hiddenDistricts = MutableStateFlow(prefs.getStringSet("hidden_districts", emptySet())?.toSet() ?: emptySet())
    private val showAreas = MutableStateFlow(prefs.getBoolean("areas", false))
    private val showNewsAreas = MutableStateFlow(prefs.getBoolean("news_areas", true))
    private val roadMarkStyle = MutableStateFlow(
        RoadMarkStyle.fromPref(prefs.getString("road_mark_style", "dash")),
    )
    private val sortNear = MutableStateFlow(prefs.getBoolean("near", false))
    private val userHere = MutableStateFlow<Pair<Double, Double>?>(null)
    private val userFly = MutableStateFlow(0)
    private val nearHint = MutableStateFlow("")
    private val supportEmail = MutableStateFlow("support@app.example")
    private val supportHint = MutableStateFlow("")
    private val supportLines = MutableStateFlow<List<SupportLine>>(emptyList())
    private val supportChats = MutableStateFlow<List<SupportChatBrief>>(emptyList())
    private val supportStatus = MutableStateFlow("")
    private val supportFocus = MutableStateFlow(0)
    private val supportBusy = MutableStateFlow(false)
    private val feedTab = MutableStateFlow(prefs.getInt("feed_tab", 0))
    private val cityRegionName = MutableStateFlow("")
    private val citySources = MutableStateFlow<List<CitySourceItem>>(emptyList())
    private val notifyRoads = MutableStateFlow(prefs.getBoolean("notify_roads", true))
    private val notifyRoutes = MutableStateFlow(prefs.getBoolean("notify_routes", true))
    private val notifyMode = MutableStateFlow(prefs.getString("notify_mode", "all") ?: "all")
    private val notifyVibrate = MutableStateFlow(prefs.getBoolean("notify_vibrate", true))
    private val notifyHazard = MutableStateFlow(prefs.getBoolean("notify_hazard", true))
    private val notifyWeather = MutableStateFlow(prefs.getBoolean("notify_weather", true))
    private val notifyCategories = MutableStateFlow(prefs.getString("notify_categories", "") ?: "")
    private val placesRestoreGate = AtomicBoolean(false)
    private val quietHours = MutableStateFlow(prefs.getBoolean("quiet_hours", false))
    private val quietStartMinute = MutableStateFlow(loadQuietMinute("quiet_start_min", "quiet_start", 22))
    private val quietEndMinute = MutableStateFlow(loadQuietMinute("quiet_end_min", "quiet_end", 8))
    /**
     * Blank pieces are filtered out first, although mapNotNull would drop them anyway; for
     * example, "5,,9" gives {5, 9}.
     */
    private val hiddenIds = MutableStateFlow(
        prefs.getString("hidden", "")?.split(",")?.filter { it.isNotBlank() }?.mapNotNull { it.toIntOrNull() }?.toSet()
            ?: emptySet(),
    )
    private val hideViewed = MutableStateFlow(prefs.getBoolean("hide_viewed", false))
    private val seenIds = MutableStateFlow(loadSeen())
    private val addressInfo = MutableStateFlow<AddressInfo?>(null)
    private val cities = MutableStateFlow<List<CityInfo>>(emptyList())
    /**
     * Built from preferences plus a cities file in filesDir. Its fields are copied once into the
     * separate flows below.
     */
    private val savedCity = restoreSavedCity(prefs, File(app.filesDir, "cache_cities.json"))
    private val citySlug = MutableStateFlow(savedCity.slug)
    private val cityName = MutableStateFlow(savedCity.name)
    private val cityBeta = MutableStateFlow(savedCity.beta)
    private val cityCenter = MutableStateFlow(savedCity.center)
    private val cityBbox = MutableStateFlow(savedCity.bbox)
    private val profileName = MutableStateFlow(prefs.getString("profile_name", "") ?: "")
    private val pinnedCities = MutableStateFlow(
        prefs.getStringSet("pinned_cities", emptySet())?.toSet() ?: emptySet(),
    )
    private val onboardDone = MutableStateFlow(prefs.getBoolean("onboard_done", false))
    private val onboardCityLocate = MutableStateFlow<OnboardCityLocate?>(null)
    private val privacyAccepted = MutableStateFlow(prefs.getBoolean("privacy_ok", false))
    private val appUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    /**
     * getInstallSourceInfo needs API 30 and throws for an unknown package. Any exception turns
     * into false, and a null installer becomes "" through orEmpty, so the substring check also
     * gives false.
     */
    private val installedFromRustore = runCatching {
        val installer = app.packageManager.getInstallSourceInfo(app.packageName).installingPackageName.orEmpty()
        installer.contains("rustore", ignoreCase = true)
    }.getOrDefault(false)
    /**
     * The ID is generated only when none is stored. apply() writes it asynchronously, and later
     * launches read the stored value.
     */
    private val deviceId = prefs.getString("device", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("device", it).apply()
    }

    init {
        // The restored city is written back only when its center passes the coordinate check.
        if (isValidMapCoord(cityCenter.value.first, cityCenter.value.second)) {
            persistSelectedCity(citySlug.value, cityName.value, cityBeta.value, cityCenter.value, cityBbox.value)
        }
        restoreNearbyPoint()
        // The cache is filled before refresh() is called, so events can show before any network
        // result.
        hydrateEventsFromCache(citySlug.value)
        refresh()
        // Фоновая задача через 3 секунды после запуска
        viewModelScope.launch {
            delay(3000)
            // withContext(Dispatchers.IO) moves the update check off the main dispatcher.
            withContext(Dispatchers.IO) {
                checkAppUpdate()
            }
        }
    }

    /**
     * Declared after init, so this field is still unset while init runs. The check launched in
     * init reaches it only after the 3-second delay, by which time construction has finished.
     */
    private val updateCheckStatus = MutableStateFlow("")
}
