/*
 * Keeps the map screen's state in StateFlows. Most of them are seeded once from private shared
 * preferences, so settings outlast restarts, and the UI follows them by collecting the flows.
 * Kotlin runs property initializers and the init block in the order they are written. So every
 * preference read and the city restore from a cached file happen before init. Init then persists
 * the restored city, restores the nearby point, fills events from the cache, calls refresh and
 * schedules an update check. Two HTTP clients keep short API calls apart from long transfers.
 */
package ru.elviria.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/*
 * Holds the app's fixed setup data: notification category choices, a table of cities with a map
 * center and bounds, and the function that picks the server address. savedServer reads the
 * "server" preference and normalizes it. When the saved value is empty or matches a rejected
 * pattern, it saves the built-in public server in its place and returns it, so later reads find
 * that value already stored. The two collections are read-only values with no shared state.
 */
/**
 * Default server address, used both as the value savedServer returns and as the value it writes
 * back to preferences.
 */
private const val PUBLIC_SERVER = "https://radar-server.example"

/**
 * Ordered pairs of a Russian display label and a dotted category key. The broad key "city" is also
 * the first segment of "city.transit" and "city.housing", so both the general key and the specific
 * keys are offered.
 */
val notifyCategoryChoices = listOf(
    "Свет" to "incident.utility.power",
    "Вода" to "incident.utility.water",
    "Тепло" to "incident.utility.heat",
    "Газ" to "incident.utility.gas",
    "Дороги" to "incident.road",
    "ДТП" to "incident.traffic.dtp",
    "Пожары" to "incident.building.fire",
    "Безопасность" to "incident.safety",
    "Транспорт" to "city.transit",
    "ЖКХ" to "city.housing",
    "Город" to "city",
)

/**
 * Keyed by a lowercase, hyphenated city slug. In every entry the first center value lies between
 * bbox[0] and bbox[2], and the second lies between bbox[1] and bbox[3]; for example,
 * Kazan's 49.1221 is within 48.83..49.35 and its 55.7963 is within 55.68..55.92. The first two
 * entries omit beta, so they take whatever default CityBootProfile declares.
 */
internal val CITY_BOOT = mapOf(
    "zelenodolsk" to CityBootProfile(
        name = "Зеленодольск",
        center = 48.5097 to 55.8478,
        bbox = listOf(48.46, 55.80, 48.56, 55.90),
    ),
    "vasilyevo" to CityBootProfile(
        name = "Васильево",
        center = 48.6789 to 55.8378,
        bbox = listOf(48.64, 55.805, 48.73, 55.87),
    ),
    "volzhsk" to CityBootProfile(
        name = "Волжск",
        center = 48.359 to 55.866,
        bbox = listOf(48.30, 55.83, 48.43, 55.90),
        beta = true,
    ),
    "kamyshin" to CityBootProfile(
        name = "Камышин",
        center = 45.4152 to 50.0928,
        bbox = listOf(45.35, 50.04, 45.48, 50.15),
        beta = true,
    ),
    "kazan" to CityBootProfile(
        name = "Казань",
        center = 49.1221 to 55.7963,
        bbox = listOf(48.83, 55.68, 49.35, 55.92),
        beta = true,
    ),
    "naberezhnye-chelny" to CityBootProfile(
        name = "Набережные Челны",
        center = 52.4034 to 55.7436,
        bbox = listOf(52.15, 55.62, 52.60, 55.80),
        beta = true,
    ),
    "nizhnekamsk" to CityBootProfile(
        name = "Нижнекамск",
        center = 51.8147 to 55.6366,
        bbox = listOf(51.70, 55.58, 51.95, 55.68),
        beta = true,
    ),
    "cheboksary" to CityBootProfile(
        name = "Чебоксары",
        center = 47.2489 to 56.1322,
        bbox = listOf(47.05, 56.07, 47.40, 56.20),
        beta = true,
    ),
    "ulyanovsk" to CityBootProfile(
        name = "Ульяновск",
        center = 48.4033 to 54.3282,
        bbox = listOf(48.20, 54.22, 48.70, 54.42),
        beta = true,
    ),
    "izhevsk" to CityBootProfile(
        name = "Ижевск",
        center = 53.2045 to 56.8527,
        bbox = listOf(53.05, 56.75, 53.40, 56.95),
        beta = true,
    ),
    "nizhny-novgorod" to CityBootProfile(
        name = "Нижний Новгород",
        center = 44.0020 to 56.3269,
        bbox = listOf(43.75, 56.20, 44.15, 56.40),
        beta = true,
    ),
    "samara" to CityBootProfile(
        name = "Самара",
        center = 50.1500 to 53.2000,
        bbox = listOf(49.95, 53.08, 50.40, 53.35),
        beta = true,
    ),
    "ufa" to CityBootProfile(
        name = "Уфа",
        center = 55.9578 to 54.7388,
        bbox = listOf(55.80, 54.60, 56.15, 54.88),
        beta = true,
    ),
    "orenburg" to CityBootProfile(
        name = "Оренбург",
        center = 55.0968 to 51.7727,
        bbox = listOf(54.95, 51.70, 55.25, 51.84),
        beta = true,
    ),
    "omsk" to CityBootProfile(
        name = "Омск",
        center = 73.3686 to 54.9893,
        bbox = listOf(73.15, 54.88, 73.60, 55.10),
        beta = true,
    ),
)

// Falls back to (and stores) the public server when the saved one is empty, a dev address or plain http.
internal fun savedServer(prefs: SharedPreferences): String {
    // Null and whitespace-only values both become empty. Whitespace is trimmed before slashes, so
    // a value ending in "/ " loses both the space and the slash. The normalized value is returned,
    // but the stored string is not rewritten.
    val raw = prefs.getString("server", null)?.trim()?.trimEnd('/').orEmpty()
    return when {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next call already reads the public server and falls to the else branch.
        raw.isEmpty() -> { prefs.edit().putString("server", PUBLIC_SERVER).apply(); PUBLIC_SERVER }
        "203.0.113.10" in raw || "10.0.2.2" in raw || raw.startsWith("http://") -> {
            prefs.edit().putString("server", PUBLIC_SERVER).apply(); PUBLIC_SERVER
        }
        else -> raw
    }
}

/**
 * As an AndroidViewModel it gets the Application, and coroutines started in viewModelScope are
 * cancelled when the model is cleared.
 */
class RadarModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Bounds for uiScale: a stored 1.5 becomes 1.25 and a stored 0.5 becomes 0.75.
         */
        private const val UI_SCALE_MIN = 0.75f
        private const val UI_SCALE_MAX = 1.25f
        /** Страница политики конфиденциальности на публичном сервере (открывается в браузере). */
        const val PRIVACY_POLICY_URL = "$PUBLIC_SERVER/api/privacy"
    }

    /**
     * Listener of the pending single-update request; it is assigned before the request is made.
     */
    /**
     * Only one location request is tracked at a time; these two fields are what
     * clearLocationListener cancels.
     */
    private var activeLocationListener: LocationListener? = null
    private var locationTimeoutRunnable: Runnable? = null
    /**
     * Handles of running loads; selectCity cancels both before wiping per-city state, so a load
     * still running for the old city stops first.
     */
    /**
     * Both jobs are cancelled when a refresh starts, so a new refresh replaces any running one.
     */
    /**
     * Keeping the Job references is what allows these coroutines to be cancelled or checked later.
     */
    private var refreshJob: Job? = null
    private var softRefreshJob: Job? = null

    /**
     * Every initializer below reads prefs, so it must come first; Kotlin runs property
     * initializers in declaration order.
     */
    /**
     * Holds the keys "hide_viewed", "seen" and "update_dismissed_code" used below.
     */
    /**
     * The file is opened in private mode, and every initializer below reads from it synchronously
     * while the model is built.
     */
    private val prefs = application.getSharedPreferences("radar", Context.MODE_PRIVATE)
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
     * Schedules the location timeout on the main looper, the same looper the update is delivered
     * on, so the listener and the timeout run on one thread.
     */
    /**
     * Runnables posted here run on the UI thread, whichever thread posts them.
     */
    private val locationHandler = Handler(Looper.getMainLooper())
    val darkTheme = MutableStateFlow(prefs.getBoolean("dark_v2", false))
    /**
     * A stored value is clamped to the same range setUiScale uses, so a stored 2.0 reads as 1.25.
     */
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
     * Fraction of the current download copied so far, from bytes copied divided by the content
     * length.
     */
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
    /**
     * Starts as an empty GeoJSON FeatureCollection, the same value loadTransit restores when a
     * request fails.
     */
    val transitJson = MutableStateFlow("{\"type\":\"FeatureCollection\",\"features\":[]}")
    val places = MutableStateFlow(loadPlaces())
    val styleFile = MutableStateFlow<File?>(null)
    val selected = MutableStateFlow<EventItem?>(null)
    /**
     * An empty WeatherInfo, which loadWeather also restores on failure.
     */
    val weather = MutableStateFlow(WeatherInfo(null, "", emptyList()))
    val weatherUnread = MutableStateFlow(false)
    /**
     * Compared with the key built from fresh weather; weatherUnread goes true only when the new
     * key is non-blank and differs from it.
     */
    private var weatherSeenKey = prefs.getString("weather_seen_key", "").orEmpty()
    val hazardAlerts = MutableStateFlow<List<HazardAlertItem>>(emptyList())
    val hazardHistory = MutableStateFlow<List<HazardAlertItem>>(emptyList())
    val hazardUnread = MutableStateFlow(false)
    private var hazardSeenKey = prefs.getString("hazard_seen_key", "").orEmpty()
    /**
     * Alert ids listed here are removed from the banner when alerts load, but they stay in
     * hazardHistory.
     */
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
    val hiddenRoutes = MutableStateFlow(prefs.getStringSet("hidden_routes", emptySet())?.toSet() ?: emptySet())
    /**
     * toSet gives the flow its own set instead of the instance returned by getStringSet.
     */
    val hiddenDistricts = MutableStateFlow(prefs.getStringSet("hidden_districts", emptySet())?.toSet() ?: emptySet())
    val showAreas = MutableStateFlow(prefs.getBoolean("areas", false))
    val showNewsAreas = MutableStateFlow(prefs.getBoolean("news_areas", true))
    val roadMarkStyle = MutableStateFlow(
        RoadMarkStyle.fromPref(prefs.getString("road_mark_style", "dash")),
    )
    val sortNear = MutableStateFlow(prefs.getBoolean("near", false))
    /**
     * Last published position, null until one is known; the timeout reports failure only while it
     * is still null.
     */
    /**
     * Holds the pair as (lng, lat), matching the order of addPlace's arguments.
     */
    val userHere = MutableStateFlow<Pair<Double, Double>?>(null)
    /**
     * Counter bumped on every new point, for example from n to n+1, so observers see a change even
     * when the same coordinates are set twice, because a StateFlow does not re-emit an equal
     * value.
     */
    val userFly = MutableStateFlow(0)
    val nearHint = MutableStateFlow("")
    val supportEmail = MutableStateFlow("support@app.example")
    val supportHint = MutableStateFlow("")
    val supportLines = MutableStateFlow<List<SupportLine>>(emptyList())
    val supportChats = MutableStateFlow<List<SupportChatBrief>>(emptyList())
    val supportStatus = MutableStateFlow("")
    val supportFocus = MutableStateFlow(0)
    /**
     * True while a ticket is being created; createSupportTicket returns at once while it is set,
     * so repeated taps start only one request.
     */
    val supportBusy = MutableStateFlow(false)
    /**
     * Only tabs 0 and 1 exist; a stored 5 reads as 1 and a stored -1 as 0.
     */
    val feedTab = MutableStateFlow(prefs.getInt("feed_tab", 0).coerceIn(0, 1))
    val cityRegionName = MutableStateFlow("")
    val citySources = MutableStateFlow<List<CitySourceItem>>(emptyList())
    val notifyRoads = MutableStateFlow(prefs.getBoolean("notify_roads", true))
    val notifyRoutes = MutableStateFlow(prefs.getBoolean("notify_routes", true))
    val notifyMode = MutableStateFlow(prefs.getString("notify_mode", "all") ?: "all")
    /** Вибро на новые уведомления */
    val notifyVibrate = MutableStateFlow(prefs.getBoolean("notify_vibrate", true))
    val notifyHazard = MutableStateFlow(prefs.getBoolean("notify_hazard", true))
    val notifyWeather = MutableStateFlow(prefs.getBoolean("notify_weather", true))
    // "" = все включены (дефолт), "-" = все выкл, иначе csv включённых кодов
    val notifyCategories = MutableStateFlow(prefs.getString("notify_categories", "") ?: "")
    /**
     * Set while a remote place restore is running, and left set once a restore settles the list,
     * so at most one fetch happens at a time.
     */
    private val placesRestoreGate = AtomicBoolean(false)
    /** Тихие часы: не дёргать вибро/пушем ночью */
    val quietHours = MutableStateFlow(prefs.getBoolean("quiet_hours", false))
    val quietStartMinute = MutableStateFlow(loadQuietMinute("quiet_start_min", "quiet_start", QUIET_DEFAULT_HOUR_START))
    val quietEndMinute = MutableStateFlow(loadQuietMinute("quiet_end_min", "quiet_end", QUIET_DEFAULT_HOUR_END))
    /** ID событий, скрытых из ленты пользователем */
    /**
     * Blank pieces are filtered out first, although mapNotNull would drop them anyway; for
     * example, "5,,9" gives {5, 9}.
     */
    val hiddenIds = MutableStateFlow(
        prefs.getString("hidden", "")?.split(",")?.filter { it.isNotBlank() }?.mapNotNull { it.toIntOrNull() }?.toSet()
            ?: emptySet(),
    )
    /** Скрывать карточки, которые уже открывали (запоминаем просмотренные id). */
    val hideViewed = MutableStateFlow(prefs.getBoolean("hide_viewed", false))
    /** Новое событие = не просмотрено. Отметка локальная, на устройстве. */
    /**
     * Preferences keep only string sets, so ids are stored as text, and entries that do not parse
     * as Int are dropped on load.
     */
    val seenIds = MutableStateFlow(loadSeen())
    val addressInfo = MutableStateFlow<AddressInfo?>(null)
    val cities = MutableStateFlow<List<CityInfo>>(emptyList())
    /**
     * Built from preferences plus a cities file in filesDir. Its fields are copied once into the
     * separate flows below.
     */
    private val savedCity = restoreSavedCity(prefs, File(application.filesDir, "cache_cities.json"))
    val citySlug = MutableStateFlow(savedCity.slug)
    val cityName = MutableStateFlow(savedCity.name)
    val cityBeta = MutableStateFlow(savedCity.beta)
    /**
     * Stored as (longitude, latitude), since selectCity fills it from centerLng then centerLat.
     */
    /**
     * The pair holds longitude first, then latitude, matching the [lng, lat] order of the server's
     * center arrays.
     */
    val cityCenter = MutableStateFlow(savedCity.center)
    /**
     * Ordered west, south, east, north when set by selectCity.
     */
    /**
     * Holds west, south, east, north in that order, or is empty before any bbox is known.
     */
    val cityBbox = MutableStateFlow(savedCity.bbox)
    val profileName = MutableStateFlow(prefs.getString("profile_name", "") ?: "")
    /**
     * Slugs of cities the user pinned; citiesOrdered sorts these to the top, and togglePinCity
     * keeps the "pinned_cities" preference in step.
     */
    val pinnedCities = MutableStateFlow(
        prefs.getStringSet("pinned_cities", emptySet())?.toSet() ?: emptySet(),
    )
    val onboardDone = MutableStateFlow(prefs.getBoolean("onboard_done", false))
    val onboardCityLocate = MutableStateFlow<OnboardCityLocate?>(null)
    val privacyAccepted = MutableStateFlow(prefs.getBoolean("privacy_ok", false))
    val appUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    /**
     * getInstallSourceInfo needs API 30 and throws for an unknown package. Any exception turns
     * into false, and a null installer becomes "" through orEmpty, so the substring check also
     * gives false.
     */
    val installedFromRustore = runCatching {
        val installer = application.packageManager.getInstallSourceInfo(application.packageName).installingPackageName.orEmpty()
        installer.contains("rustore", ignoreCase = true)
    }.getOrDefault(false)
    /**
     * Sent as device_id on every support request, which is how the server scopes the inbox to this
     * device.
     */
    /**
     * The ID is generated only when none is stored. apply() writes it asynchronously, and later
     * launches read the stored value.
     */
    val deviceId = prefs.getString("device", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("device", it).apply()
    }
    val updateCheckStatus = MutableStateFlow("")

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

    /*
     * Android view model that holds the app's settings, selected city and feed lists as
     * MutableStateFlows. Each flow is seeded from the "radar" SharedPreferences when the model is
     * built, and setters change it by updating the flow before saving with apply(). restoreSavedCity
     * rebuilds the selected city through a chain of fallbacks: preferences, then the on-disk city list
     * cache, then CITY_BOOT, then hardcoded defaults. persistSelectedCity writes the same keys back.
     * hydrateEventsFromCache fills the private events and pulseEvents flows from per-city cache files.
     */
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
        val rounded = (kotlin.math.round(value * 20f) / 20f).coerceIn(UI_SCALE_MIN, UI_SCALE_MAX)
        uiScale.value = rounded
        prefs.edit().putFloat("ui_scale", rounded).apply()
    }
    /*
     * Holds the app's user settings as state flows, each seeded from the "radar" shared
     * preferences when the model is created. Every setter updates its flow first and then writes the
     * same value back under the same key with an asynchronous apply. The notification setters, except
     * vibration and quiet hours, also launch syncDevice on the IO dispatcher and discard any failure.
     * It also picks the nearest loaded city to a point.
     */

    fun setNotifyRoads(value: Boolean) {
        notifyRoads.value = value
        prefs.edit().putBoolean("notify_roads", value).apply()
        // Runs after the preference write; runCatching swallows any sync failure, so the local
        // setting stays changed even if the sync fails.
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    fun setNotifyRoutes(value: Boolean) {
        notifyRoutes.value = value
        prefs.edit().putBoolean("notify_routes", value).apply()
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    /** all|map|places|off; иное значение → all. */
    fun setNotifyMode(value: String) {
        // Input is lowercased first, so "MAP" is stored as "map", while an unknown value such as
        // "sound" falls back to "all".
        val v = value.lowercase().let { if (it in setOf("all", "map", "places", "off")) it else "all" }
        notifyMode.value = v
        prefs.edit().putString("notify_mode", v).apply()
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    fun setNotifyVibrate(value: Boolean) {
        notifyVibrate.value = value
        prefs.edit().putBoolean("notify_vibrate", value).apply()
    }

    fun setNotifyHazard(value: Boolean) {
        notifyHazard.value = value
        prefs.edit().putBoolean("notify_hazard", value).apply()
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    fun setNotifyWeather(value: Boolean) {
        notifyWeather.value = value
        prefs.edit().putBoolean("notify_weather", value).apply()
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    /** Включённые категории push-фильтра. */
    fun notifyCategoryChecked(): Set<String> {
        val all = notifyCategoryChoices.map { it.second }.toSet()
        val raw = notifyCategories.value.trim()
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
        if (notifyCategories.value == v) return
        notifyCategories.value = v
        prefs.edit().putString("notify_categories", v).apply()
        viewModelScope.launch(Dispatchers.IO) { runCatching { syncDevice() } }
    }

    fun setQuietHours(value: Boolean) {
        quietHours.value = value
        prefs.edit().putBoolean("quiet_hours", value).apply()
    }

    private fun loadQuietMinute(minuteKey: String, legacyHourKey: String, defaultHour: Int): Int {
        // The minute key wins when present and is clamped to 0..1439. Otherwise the older hour key
        // is read and converted, so a stored hour 7 gives 420, and with neither key the default
        // hour 22 gives 1320.
        if (prefs.contains(minuteKey)) return prefs.getInt(minuteKey, defaultHour * 60).coerceIn(0, 23 * 60 + 59)
        val h = prefs.getInt(legacyHourKey, defaultHour).coerceIn(0, 23)
        return h * 60
    }

    fun setQuietStartMinute(minute: Int) {
        quietStartMinute.value = minute.coerceIn(0, 23 * 60 + 59)
        prefs.edit().putInt("quiet_start_min", quietStartMinute.value).apply()
    }

    fun setQuietEndMinute(minute: Int) {
        quietEndMinute.value = minute.coerceIn(0, 23 * 60 + 59)
        prefs.edit().putInt("quiet_end_min", quietEndMinute.value).apply()
    }

    fun finishOnboarding() {
        onboardDone.value = true
        prefs.edit().putBoolean("onboard_done", true).apply()
    }

    fun acceptPrivacy() {
        privacyAccepted.value = true
        prefs.edit().putBoolean("privacy_ok", true).apply()
    }

    /** Тихие часы по минутам от полуночи, в т.ч. через полночь (22:00–07:00). */
    fun inQuietHours(now: java.util.Calendar = java.util.Calendar.getInstance()): Boolean {
        if (!quietHours.value) return false
        val s = quietStartMinute.value
        val e = quietEndMinute.value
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
        // stored as is, but on the next load it is replaced by PUBLIC_SERVER.
        val v = value.trim().trimEnd('/')
        server.value = v
        prefs.edit().putString("server", v).apply()
        refresh()
    }

    fun setChip(value: String) {
        chip.value = value
        prefs.edit().putString("chip", value).apply()
    }

    fun setFeedTab(value: Int) {
        feedTab.value = value
        prefs.edit().putInt("feed_tab", value).apply()
    }

    fun toggleHidden(id: Int) {
        val set = hiddenIds.value.toMutableSet()
        // add returns false when the id is already present, so the same call toggles it out. An
        // empty set is stored as "", which reloads as an empty set because the blank piece fails
        // toIntOrNull.
        if (!set.add(id)) set.remove(id)
        hiddenIds.value = set
        prefs.edit().putString("hidden", set.joinToString(",")).apply()
    }

    fun setHideViewed(v: Boolean) {
        hideViewed.value = v
        prefs.edit().putBoolean("hide_viewed", v).apply()
    }

    /** Slug ближайшей загруженной площадки к точке (haversine). */
    fun nearestCitySlug(lng: Double, lat: Double): String? =
        cities.value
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

    /*
     * Holds the observable state of the city radar screen and the actions that change it: switching
     * cities, pinning cities, map layer toggles, and loading and closing support tickets. Each setter
     * writes the new value to a MutableStateFlow first and then, for user preferences, to
     * SharedPreferences, so the UI updates at once and the choice survives restarts. Support calls run
     * on Dispatchers.IO and feed every server reply through applyInbox, which is the only place chat
     * lists and ticket messages are rebuilt. City switching resets all per-city flows before refresh()
     * is called, so the next load starts from empty state.
     */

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
                    time = m.optString("at"),
                    system = sender == "system",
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

    /*
     * Sends support requests to the server and finds the device's position for nearby results. Both
     * support calls post JSON carrying deviceId to server.value on the IO dispatcher. A successful
     * reply body is passed to applyInbox, and a server-supplied detail is shown through supportHint.
     * locateForNearby first checks permissions and the location service, then reuses a cached fix
     * younger than two minutes. Otherwise it asks the first enabled provider for one update and races
     * it against a 15-second timeout on the main-looper handler.
     */

    fun createSupportTicket() {
        if (supportBusy.value) return
        supportBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val body = JSONObject().put("device_id", deviceId).toString()
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder().url("${server.value}/api/support/tickets").post(body).build()
                apiHttp.newCall(req).execute().use { r ->
                    val t = r.body?.string().orEmpty()
                    // On a non-2xx reply the body is parsed only to read its detail field; an
                    // unparsable body or a blank detail leaves supportHint unchanged.
                    if (!r.isSuccessful) {
                        runCatching { JSONObject(t) }.getOrNull()?.optString("detail").orEmpty()
                            .takeIf { it.isNotBlank() }?.let { d -> supportHint.value = d }
                        return@use
                    }
                    val j = JSONObject(t)
                    applyInbox(j, withTicket = true)
                    // A missing ticket_id makes optInt return 0, so focus moves only for a
                    // positive id.
                    val tid = j.optInt("ticket_id")
                    if (tid > 0) supportFocus.value = tid
                }
            } catch (e: Exception) {
                // Catches network failures and a 2xx body that is not valid JSON.
                supportHint.value = "Не удалось создать обращение"
            } finally {
                // Runs on every path, including the early return@use, so the busy flag is always
                // cleared.
                supportBusy.value = false
            }
        }
    }

    // Отправить сообщение в выбранный тикет.
    fun sendSupport(ticketId: Int, text: String) {
        // Blank text and non-positive ids are dropped before any request; the text is sent
        // trimmed, so " hi " is sent as "hi".
        val t = text.trim(); if (t.isEmpty()) return
        val tid = ticketId.takeIf { it > 0 } ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val body = JSONObject().put("device_id", deviceId)
                    .put("ticket_id", tid).put("text", t).toString()
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder().url("${server.value}/api/support/thread").post(body).build()
                apiHttp.newCall(req).execute().use { r ->
                    val txt = r.body?.string().orEmpty()
                    if (!r.isSuccessful) {
                        runCatching { JSONObject(txt) }.getOrNull()?.optString("detail").orEmpty()
                            .takeIf { it.isNotBlank() }?.let { d -> supportHint.value = d }
                        // After a rejected send the ticket is reloaded so the shown thread matches
                        // the server.
                        refreshSupportTicket(tid)
                        return@use
                    }
                    applyInbox(JSONObject(txt), withTicket = true)
                }
            } catch (e: Exception) {
                // Сетевые ошибки при отправке молча игнорируются.
            }
        }
    }

    fun locateForNearby() {
        val app = getApplication<Application>()
        val fine = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either permission is enough, so coarse access alone passes.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            nearHint.value = "Нужен доступ к геолокации"
            return
        }
        val lm = app.getSystemService(LocationManager::class.java)
        if (lm == null) {
            nearHint.value = "Геолокация недоступна"
            return
        }
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        // A provider that throws or has no fix is skipped, and the fix with the latest time wins;
        // a 5-minute-old GPS fix loses to a 30-second-old network fix.
        val best = providers.mapNotNull { p -> try { lm.getLastKnownLocation(p) } catch (e: Exception) { null } }.maxByOrNull { it.time }
        // With no fix the age is Long.MAX_VALUE, which always fails the two-minute test.
        val freshMs = if (best == null) Long.MAX_VALUE else (System.currentTimeMillis() - best.time)
        // A fix under 120 000 ms old is published as is, and no new request is made.
        if (best != null && freshMs < 120_000) {
            publishHere(best)
            return
        }
        // GPS is preferred over network; the passive provider is only read from its cache, never
        // requested.
        val prefer = try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER
            else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER
            else null
        } catch (e: Exception) {
            null
        }
        if (prefer == null) {
            if (best != null) publishHere(best) else nearHint.value = "Геолокация выключена"
            return
        }
        // A stale fix is still published at once so results can show meanwhile; without one the
        // searching hint is set, which the timeout checks for.
        if (best != null) publishHere(best) else nearHint.value = "Ищу, где вы…"

        // Any earlier pending request is cleared before this listener replaces it.
        clearLocationListener(lm)
        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // The first delivered update clears the pending request and then publishes the
                // position.
                clearLocationListener(lm)
                publishHere(loc)
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

            override fun onProviderEnabled(provider: String) = Unit

            override fun onProviderDisabled(provider: String) = Unit
        }
        activeLocationListener = listener
        val timeout = Runnable {
            clearLocationListener(lm)
            // Failure is shown only if nothing was published and the searching hint is still set,
            // so a later hint is not overwritten.
            if (userHere.value == null && nearHint.value == "Ищу, где вы…") {
                nearHint.value = "Не удалось определить место"
            }
        }
        locationTimeoutRunnable = timeout
        try {
            lm.requestSingleUpdate(prefer, listener, Looper.getMainLooper())
            // The timeout is posted only after the request call returns without throwing.
            locationHandler.postDelayed(timeout, 15_000L)
        } catch (e: Exception) {
            clearLocationListener(lm)
            // If the request throws, a stale fix that was already published stays in place;
            // otherwise the permission hint is shown.
            if (best == null) nearHint.value = "Нужен доступ к геолокации"
        }
    }

    /*
     * Holds map state for the app and, on request, locates the user and picks the nearest city during
     * onboarding. locateAndSelectNearestCity checks permission and the city list. It then either
     * reuses a recent cached fix or registers a LocationListener with a 30-second timeout on the main
     * looper. Every successful path ends in finishWith, and progress is reported through
     * onboardCityLocate phases "searching", "error" and "done". The listener and timeout live in
     * fields so clearLocationListener can cancel both, and the user's point is kept in
     * SharedPreferences as floats under near_lng and near_lat.
     */

    fun locateAndSelectNearestCity() {
        val context = getApplication<Application>()
        val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either permission is enough; the error is shown only when both are denied.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            onboardCityLocate.value = OnboardCityLocate(
                phase = "error",
                message = "Нужен доступ к геолокации",
            )
            return
        }
        if (cities.value.isEmpty()) {
            onboardCityLocate.value = OnboardCityLocate(
                phase = "searching",
                message = "Загружаем список городов…",
            )
            // Wait for the city list to load, then retry.
            viewModelScope.launch {
                // Polls up to 8 times, 400 ms apart, about 3.2 s in all. On success it calls
                // itself again, which passes this branch now that the list is non-empty; after the
                // last try it reports the error instead.
                repeat(8) {
                    delay(400)
                    if (cities.value.isNotEmpty()) {
                        locateAndSelectNearestCity()
                        return@launch
                    }
                }
                onboardCityLocate.value = OnboardCityLocate(
                    phase = "error",
                    message = "Список городов не загрузился. Выберите город вручную.",
                )
            }
            return
        }
        val manager = context.getSystemService(LocationManager::class.java)
        if (manager == null) {
            onboardCityLocate.value = OnboardCityLocate(
                phase = "error",
                message = "Геолокация недоступна на устройстве",
            )
            return
        }
        // Takes the newest fix by timestamp across three providers. A provider whose lookup throws
        // is dropped rather than failing the whole lookup.
        val lastKnown = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { provider ->
                try {
                    manager.getLastKnownLocation(provider)
                } catch (e: Exception) {
                    null
                }
            }
            .maxByOrNull { it.time }
        // With no fix the age is Long.MAX_VALUE, so the freshness test fails. Example: a fix
        // 120000 ms old is under 300000 and is used at once.
        val lastAge = lastKnown?.let { System.currentTimeMillis() - it.time } ?: Long.MAX_VALUE
        if (lastKnown != null && lastAge < 5 * 60 * 1000L) {
            finishWith(lastKnown)
            return
        }
        // If checking a provider throws, the list keeps whatever was added before the exception.
        val providers = mutableListOf<String>()
        try {
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers += LocationManager.NETWORK_PROVIDER
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers += LocationManager.GPS_PROVIDER
        } catch (e: Exception) {
        }
        // With no enabled provider, a cached fix of any age is still used before giving up.
        if (providers.isEmpty()) {
            if (lastKnown != null) {
                finishWith(lastKnown)
            } else {
                onboardCityLocate.value = OnboardCityLocate(
                    phase = "error",
                    message = "Включите геолокацию (GPS или сеть) в настройках телефона",
                )
            }
            return
        }
        onboardCityLocate.value = OnboardCityLocate(
            phase = "searching",
            message = "Определяем ваш город…",
        )
        // Cancels any earlier listener and timeout so a repeated call never leaves two requests
        // running.
        clearLocationListener(manager)
        // Shared flag so only the first update wins, even though the same listener may be
        // registered with two providers.
        var resolved = false
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (resolved) return
                resolved = true
                // Clearing before finishing removes the timeout, so it cannot fire after a result.
                clearLocationListener(manager)
                finishWith(location)
            }
        }
        activeLocationListener = listener
        // Falls back to the last known fix when no update arrives in time.
        val timeout = Runnable {
            clearLocationListener(manager)
            // If the phase has already left "searching", the timeout only clears and does nothing
            // else.
            if (onboardCityLocate.value?.phase != "searching") return@Runnable
            if (lastKnown != null) {
                finishWith(lastKnown)
            } else {
                onboardCityLocate.value = OnboardCityLocate(
                    phase = "error",
                    message = "Не удалось определить место. Выберите город из списка.",
                )
            }
        }
        locationTimeoutRunnable = timeout
        try {
            // Zero minimum time and distance ask for the first available update. The timeout is
            // posted only after every registration succeeds.
            providers.forEach { provider ->
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            }
            locationHandler.postDelayed(timeout, 30_000)
        } catch (e: SecurityException) {
            clearLocationListener(manager)
            onboardCityLocate.value = OnboardCityLocate(
                phase = "error",
                message = "Нужен доступ к геолокации",
            )
        } catch (e: Exception) {
            clearLocationListener(manager)
            if (lastKnown != null) finishWith(lastKnown) else onboardCityLocate.value = OnboardCityLocate(
                phase = "error",
                message = "Не удалось запросить место. Выберите город из списка.",
            )
        }
    }

    /**
     * Publishes the point first, then passes longitude before latitude to applyNearestCity. The
     * done message reads cityName.value after that call has run.
     */
    private fun finishWith(location: Location) {
        publishHere(location)
        if (applyNearestCity(location.longitude, location.latitude)) {
            onboardCityLocate.value = OnboardCityLocate(
                phase = "done",
                message = cityName.value,
            )
        } else {
            onboardCityLocate.value = OnboardCityLocate(
                phase = "error",
                message = "Не удалось выбрать город рядом с вами",
            )
        }
    }

    /**
     * Removes the timeout even when no listener is active, and calling it twice does nothing the
     * second time. Without a manager argument, as from onCleared, it looks up the system service;
     * failures in removeUpdates are swallowed.
     */
    private fun clearLocationListener(manager: LocationManager? = null) {
        locationTimeoutRunnable?.let { locationHandler.removeCallbacks(it) }
        locationTimeoutRunnable = null
        val listener = activeLocationListener ?: return
        activeLocationListener = null
        val locationManager = manager ?: getApplication<Application>().getSystemService(LocationManager::class.java)
        runCatching { locationManager?.removeUpdates(listener) }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops location updates so the listener does not outlive the view model.
        clearLocationListener()
    }

    private fun restoreNearbyPoint() {
        // Both keys must exist. An invalid stored pair deletes both keys, so it is not read again
        // on the next start.
        if (!prefs.contains("near_lng") || !prefs.contains("near_lat")) return
        val lng = prefs.getFloat("near_lng", Float.NaN).toDouble()
        val lat = prefs.getFloat("near_lat", Float.NaN).toDouble()
        if (!isValidMapCoord(lng, lat)) {
            prefs.edit().remove("near_lng").remove("near_lat").apply()
            return
        }
        userHere.value = lng to lat
    }

    /**
     * Invalid coordinates are ignored with no state change. The hint replaces nearHint, and the
     * empty default clears it.
     */
    fun setNearbyPoint(lng: Double, lat: Double, hint: String = "") {
        if (!isValidMapCoord(lng, lat)) return
        userHere.value = lng to lat
        userFly.value += 1
        nearHint.value = hint
        prefs.edit()
            .putFloat("near_lng", lng.toFloat())
            .putFloat("near_lat", lat.toFloat())
            .apply()
        setSortNear(true)
    }

    fun resolveNearbyLabel(lng: Double, lat: Double) {
        // Runs on IO. A failed request or a missing label yields an empty string after trim, which
        // leaves the current hint untouched.
        viewModelScope.launch(Dispatchers.IO) {
            val label = runCatching {
                JSONObject(getText("${server.value}/api/geocode/reverse?lng=$lng&lat=$lat")).optString("label")
            }.getOrDefault("").trim()
            if (label.isNotBlank()) nearHint.value = label
        }
    }

    /**
     * Mirrors setNearbyPoint for a device fix, but always clears the hint and does not call
     * setSortNear.
     */
    private fun publishHere(location: Location) {
        val lng = location.longitude
        val lat = location.latitude
        if (!isValidMapCoord(lng, lat)) return
        userHere.value = lng to lat
        userFly.value += 1
        nearHint.value = ""
        prefs.edit()
            .putFloat("near_lng", lng.toFloat())
            .putFloat("near_lat", lat.toFloat())
            .apply()
    }

    /**
     * The slug default is read at call time, so it tracks the current city unless a caller passes
     * another.
     */
    suspend fun suggestAddress(query: String, slug: String = citySlug.value): List<AddressSuggestion> =
        withContext(Dispatchers.IO) { suggestAddressRequest(query, this@RadarModel, slug) }

    /**
     * Passing null clears the selection without marking anything seen or sending a card_open stat.
     */
    fun select(event: EventItem?) {
        selected.value = event
        event?.let {
            markSeen(it.id)
            trackAppStat(it.id, "card_open", "")
        }
    }

    /*
     * Keeps the screen state for the selected city: saved places, the local set of viewed event ids,
     * the event filter and sort, a background refresh of all city data and the app update check.
     * Places and the viewed set are written to the "radar" preferences on every change, so they
     * survive restarts. refresh() cancels any earlier refresh and runs the loaders one after another
     * on the IO dispatcher, then clears leftover status text and progress. It acts on these only if
     * the city has not changed meanwhile. filteredEvents() reads several flows at call time and
     * returns a fresh list, so callers must call it again after those flows change.
     */
    /**
     * The whole set is rewritten on each call, and apply() writes it to disk in the background.
     */
    fun markSeen(id: Int) { seenIds.value = seenIds.value + id; prefs.edit().putStringSet("seen", seenIds.value.map { it.toString() }.toSet()).apply() }
    /**
     * Replaces the set rather than merging, so ids of events no longer in the list fall out of it.
     */
    fun markAllSeen() { seenIds.value = events.value.map { it.id }.toSet(); prefs.edit().putStringSet("seen", seenIds.value.map { it.toString() }.toSet()).apply() }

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
            if (here != null) base.sortedBy { it.distanceToAnchor(here.first, here.second) }
            else base.sortedBy { it.distanceToPlaces(places.value) }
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
            // The server's version_code is compared with the installed BuildConfig.VERSION_CODE.
            val newer = code > BuildConfig.VERSION_CODE
            // A dismissal hides only that exact version code, so a higher code is offered again.
            if (newer && code != dismissed) {
                appUpdate.value = AppUpdateInfo(
                    versionCode = code,
                    versionName = json.optString("version_name", ""),
                    apkUrl = json.optString("apk_url", "/download/gorodpuls.apk"),
                    apkSha256 = json.optString("apk_sha256", ""),
                    rustoreUrl = json.optString("rustore_url", "https://www.rustore.ru/catalog/app/ru.elviria.app"),
                    whatsNew = json.optString("whats_new", ""),
                )
            }
            // Returns newer even when the dismissal suppressed the notice. A fetch or JSON failure
            // gives null.
            newer
        } catch (_: Exception) { null }
    }

    fun checkUpdatesManually() {
        updateCheckStatus.value = ""
        viewModelScope.launch(Dispatchers.IO) {
            val result = checkAppUpdate(force = true)
            updateCheckStatus.value = when (result) {
                true -> "Доступна новая версия"
                false -> "У вас последняя версия"
                null -> "Не удалось проверить — нет связи"
            }
        }
    }

    fun dismissAppUpdate(code: Int) {
        appUpdate.value = null
        prefs.edit().putInt("update_dismissed_code", code).apply()
    }

    fun hideHazard(id: Int) {
        hiddenHazardIds.value = hiddenHazardIds.value + id
        prefs.edit().putString("hidden_hazards", hiddenHazardIds.value.joinToString(",")).apply()
        hazardAlerts.value = hazardAlerts.value.filterNot { it.id == id }
    }

    fun markHazardAlertsSeen() {
        val key = hazardActiveKey(hazardHistory.value)
        hazardSeenKey = key
        prefs.edit().putString("hazard_seen_key", key).apply()
        hazardUnread.value = false
    }

    fun pollHazardAlerts() {
        val slug = citySlug.value
        viewModelScope.launch(Dispatchers.IO) { loadHazardAlerts(slug) }
    }

    /**
     * Фоновое обновление данных города поверх уже загруженного интерфейса.
     *
     * Если сеть не работает, а ленты уже заполнены, на короткое время в `status`
     * показывается баннер «Нет связи», затем он гаснет. Если ленты пусты,
     * в `status` остаётся текст ошибки.
     */
    fun softRefresh() {
        if (refreshJob?.isActive == true) return
        softRefreshJob?.cancel()
        val slug = citySlug.value
        softRefreshJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                loadEvents(slug)
                loadPulseEvents(slug)
                loadWeather(slug)
                loadHazardAlerts(slug)
                loadTransit(slug)
                runCatching { loadDistricts(slug) }
                runCatching { syncDevice(slug) }
                checkAppUpdate()
                if (citySlug.value != slug) return@launch
                if (status.value.isEmpty() ||
                    status.value.contains("нет связи", ignoreCase = true) ||
                    status.value.contains("ответил", ignoreCase = true) ||
                    status.value.contains("не удалось", ignoreCase = true) ||
                    status.value.contains("failed", ignoreCase = true) ||
                    status.value.contains("ошиб", ignoreCase = true)
                ) {
                    status.value = ""
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (citySlug.value != slug) return@launch
                if (events.value.isEmpty() && pulseEvents.value.isEmpty()) {
                    status.value = e.message ?: "Нет связи с сервером"
                } else {
                    status.value = "Нет связи · показаны сохранённые"
                    delay(2800)
                    if (status.value.startsWith("Нет связи")) status.value = ""
                }
            }
        }
    }

    fun markWeatherAlertsSeen() {
        val key = weatherAlertKey(weather.value)
        weatherSeenKey = key
        prefs.edit().putString("weather_seen_key", key).apply()
        weatherUnread.value = false
    }

    private fun weatherAlertKey(info: WeatherInfo): String {
        if (info.alerts.isEmpty()) return ""
        return info.alerts.joinToString("|") { "${it.text}|${it.age}" }.take(400)
    }

    fun loadCityInfo(slug: String = citySlug.value) {
        viewModelScope.launch(Dispatchers.IO) { loadCityInfoSync(slug) }
    }

    private fun loadCityInfoSync(slug: String = citySlug.value) {
        try {
            val url = "${server.value}/api/cities/${slug}/info"
            val body = apiHttp.newCall(Request.Builder().url(url).build()).execute().use {
                it.body?.string() ?: "{}"
            }
            if (citySlug.value != slug) return
            val root = JSONObject(body)
            cityRegionName.value = root.optString("region_name").trim()
            val arr = root.optJSONArray("sources") ?: JSONArray()
            val list = mutableListOf<CitySourceItem>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val label = o.optString("label").ifBlank { o.optString("value").ifBlank { "" } }
                val raw = o.optString("value").trim()
                // Без явного url ссылка строится из value по типу источника
                val url = o.optString("url").trim().ifBlank {
                    when (o.optString("kind").lowercase()) {
                        "telegram" -> if (raw.isNotBlank()) "https://t.me/${raw.trimStart()}" else ""
                        "max" -> if (raw.isNotBlank()) "https://max.ru/${raw.trimStart()}" else ""
                        else -> if (raw.startsWith("http")) raw else ""
                    }
                }
                list.add(CitySourceItem(label = label, url = url, kind = o.optString("kind")))
            }
            citySources.value = list
        } catch (e: Exception) {
            if (citySlug.value == slug) {
                cityRegionName.value = ""
                citySources.value = emptyList()
            }
        }
    }

    /*
     * Keeps a city's feed, map style, tapped-point address and remote images current by launching IO
     * coroutines on viewModelScope and publishing results through shared state flows. Both refreshFeed
     * and lookupAddress capture their input, meaning the city slug or the coordinates, before their
     * network calls. They then compare it with the current state afterwards, so a late response never
     * overwrites state that now belongs to a newer choice. Images go through mediaUrl for the address
     * and fetchImage for a downscaled, cached bitmap.
     */

    /**
     * Повторная загрузка городской ленты для уже выбранного города.
     */
    fun refreshFeed() {
        // The slug is read once, before launching, so all four loads target the same city even if
        // the user switches mid-refresh.
        val slug = citySlug.value
        viewModelScope.launch(Dispatchers.IO) {
            try {
                status.value = "Обновляем…"
                // Loads run in sequence, and the first exception skips the rest and reaches the
                // catch below.
                loadEvents(slug)
                loadPulseEvents(slug)
                loadWeather(slug)
                loadTransit(slug)
                // Если город успели переключить, статус уже принадлежит другому городу.
                if (citySlug.value == slug) {
                    status.value = "Лента обновлена"
                    // The success message is cleared after 2.5 s only if nothing else has replaced
                    // it meanwhile.
                    delay(2_500)
                    if (status.value == "Лента обновлена") status.value = ""
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of being reported
                // as a connection error by the generic catch.
                throw error
            } catch (error: Exception) {
                if (citySlug.value == slug) {
                    status.value = error.message ?: "Нет связи с сервером"
                }
            }
        }
    }

    /**
     * Смена темы пересобирает только стиль карты, не трогая PMTiles.
     */
    private fun refreshStyleOnly() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val map = mapDir()
                val slug = citySlug.value
                // The city's own tile archive is preferred, with zelenodolsk.pmtiles as the
                // fallback. If neither exists, the style is left unchanged and no status is shown.
                val pmtiles = listOf(File(map, "$slug.pmtiles"), File(map, "zelenodolsk.pmtiles"))
                    .firstOrNull(File::exists) ?: return@launch
                styleFile.value = writeStyle(map, pmtiles)
            } catch (error: Exception) {
                status.value = error.message ?: "Не удалось сменить тему"
            }
        }
    }

    /**
     * Обратное геокодирование точки карты и поиск организаций рядом с ней.
     */
    fun lookupAddress(lng: Double, lat: Double) {
        // Clearing first lets observers drop the previous point's data while the new requests run.
        addressInfo.value = null
        viewModelScope.launch(Dispatchers.IO) {
            var address = ""
            try {
                val root = JSONObject(getText("${server.value}/api/geocode/reverse?lng=$lng&lat=$lat"))
                val road = root.optString("road", "").trim()
                val house = root.optString("house", "").trim()
                // Road and house are joined when present, so "Lenina" and "5" give "Lenina, 5",
                // and a road alone gives "Lenina". If both are blank, the server's label is used
                // instead.
                address = listOfNotNull(road.takeIf(String::isNotBlank), house.takeIf(String::isNotBlank))
                    .joinToString(", ")
                if (address.isBlank()) address = root.optString("label", "").trim()
            } catch (_: Exception) {
                // Адрес не критичен: организации ниже запрашиваются независимо от него.
            }
            // The address is published right away with orgs still null, so it can show before the
            // second request completes.
            addressInfo.value = AddressInfo(lng, lat, address, null)
            val orgs = try {
                val root = JSONObject(getText("${server.value}/api/geocode/orgs?lng=$lng&lat=$lat"))
                val array = root.optJSONArray("organizations")
                buildList {
                    if (array != null) {
                        for (index in 0 until array.length()) {
                            // Entries that are not objects, or that have a blank name, are skipped
                            // rather than failing the whole list.
                            val item = array.optJSONObject(index) ?: continue
                            val name = item.optString("name", "").trim()
                            if (name.isNotBlank()) {
                                add(
                                    OrgItem(
                                        name = name,
                                        kind = item.optString("kind", "").trim(),
                                        address = item.optString("address", "").trim(),
                                    ),
                                )
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Без ответа сервера показываем пустой список организаций.
                emptyList()
            }
            // Если пользователь за время запросов выбрал другую точку, прежний ответ
            // устаревает. Это защищает от перезаписи свежего состояния запаздывающим
            // запросом.
            val current = addressInfo.value
            // Exact double equality is enough here, because a repeat lookup for the same point
            // passes the same values.
            if (current != null && current.lng == lng && current.lat == lat) {
                addressInfo.value = current.copy(orgs = orgs)
            }
        }
    }

    /**
     * Only an already absolute URL is left untouched; relative paths, with or without
     * a leading slash, are resolved against the configured server.
     */
    fun mediaUrl(image: String): String {
        val value = image.trim()
        if (value.startsWith("https://") || value.startsWith("http://")) return value
        val normalized = value.trimStart('/')
        // "/media/a.jpg" and "a.jpg" both become "<server>/media/a.jpg", so the media prefix is
        // never doubled.
        return if (normalized.startsWith("media/")) "${server.value}/$normalized"
        else "${server.value}/media/$normalized"
    }

    suspend fun fetchImage(url: String): Bitmap? = withContext(Dispatchers.IO) {
        // A cached bitmap is returned without any network call.
        imageCache.get(url)?.let { return@withContext it }
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use {
                if (!it.isSuccessful) return@withContext null
                val bytes = it.body?.bytes() ?: return@withContext null
                if (bytes.isEmpty()) return@withContext null
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds set, only the dimensions are read, which avoids
                // allocating a full-size bitmap.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
                var sampleSize = 1
                val maxSide = 1_200
                // The sample size doubles until both sides fit within 1200. For example, a
                // 4000×3000 image goes 1→2→4 and decodes at about 1000×750.
                while (bounds.outWidth / sampleSize > maxSide || bounds.outHeight / sampleSize > maxSide) sampleSize *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                // Only successfully decoded bitmaps are cached, so failed URLs are retried on the
                // next call.
                return@withContext BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.also { bitmap ->
                    imageCache.put(url, bitmap)
                }
            }
        } catch (error: Exception) {
            // Any network or decoding exception yields null, the same as a non-success response.
            null
        }
    }

    /**
     * mkdirs runs on every call. It simply returns false when the directory already exists, so
     * callers always get the same path.
     */
    private fun mapDir(): File = File(getApplication<Application>().filesDir, "map").also(File::mkdirs)

    /*
     * Holds the city-scoped state for a map screen as state flows and refreshes it from per-city
     * server endpoints. Each loader captures a slug before its request and publishes the response only
     * if citySlug still equals it, so a late answer for a city the user has left never overwrites the
     * current one. Event and pulse responses are mirrored to per-city files in filesDir and replayed
     * when the network fails. Weather, hazard and transit loaders fall back to empty values instead.
     * The city list and map metadata update the selected city's name, center and bbox, and persist
     * them through persistSelectedCity.
     */

    private fun ensureMap(slug: String) {
        val meta = getJson("${server.value}/api/map/$slug")
        // The metadata request can outlast a city switch, so the result is dropped unless the slug
        // is still selected.
        if (citySlug.value != slug) return

        var selectedCityMoved = false
        // Only a two-element array is used; a missing entry becomes NaN and is handed to
        // isValidMapCoord.
        meta.optJSONArray("center")
            ?.takeIf { it.length() == 2 }
            ?.let { center ->
                val lng = center.optDouble(0, Double.NaN)
                val lat = center.optDouble(1, Double.NaN)
                if (isValidMapCoord(lng, lat)) {
                    val nextCenter = lng to lat
                    if (cityCenter.value != nextCenter) {
                        cityCenter.value = nextCenter
                        selectedCityMoved = true
                    }
                }
            }
        meta.optJSONArray("bbox")
            ?.takeIf { it.length() == 4 }
            ?.let { bbox ->
                val values = DoubleArray(4) { index -> bbox.optDouble(index, Double.NaN) }
                // abs(x) <= MAX_VALUE is false for NaN and both infinities, so a single bad edge
                // discards the whole bbox.
                if (values.all { kotlin.math.abs(it) <= Double.MAX_VALUE }) {
                    val nextBbox = values.toList()
                    if (cityBbox.value != nextBbox) {
                        cityBbox.value = nextBbox
                        selectedCityMoved = true
                    }
                }
            }
        // Persists only when the center or bbox actually changed, so an unchanged city is not
        // rewritten.
        if (selectedCityMoved) {
            persistSelectedCity(
                citySlug.value,
                cityName.value,
                cityBeta.value,
                cityCenter.value,
                cityBbox.value,
            )
        }
        styleFile.value = null
        // The status text is replaced only while it still shows the opening-map message; any other
        // status, such as the cache notice, is kept.
        if (status.value == "Открываем карту") status.value = "Карта онлайн"
        progress.value = null
    }

    /**
     * Writes the style for the current theme to style-light.json or style-dark.json, so both can
     * exist in mapDir at once.
     */
    private fun writeStyle(mapDir: File, pmtiles: File): File {
        val theme = if (darkTheme.value) "dark" else "light"
        val style = getText("${server.value}/api/map/${citySlug.value}/style?theme=$theme")
            .replace(Regex("pmtiles://[^\"]*"), "pmtiles://file://${pmtiles.absolutePath}")
        val file = File(mapDir, "style-$theme.json")
        file.writeText(style)
        return file
    }

    /**
     * The default slug is read once at call time, and that captured value is what the later
     * staleness check compares against.
     */
    private fun loadCities(slug: String = citySlug.value) {
        try {
            val payload = getText("${server.value}/api/cities")
            // The raw payload is cached before parsing, and any write failure is ignored.
            runCatching { File(getApplication<Application>().filesDir, "cache_cities.json").writeText(payload) }
            val arr = JSONArray(payload)
            val list = ArrayList<CityInfo>()
            // Города без корректного центра пропускаем, неконечные границы заменяем нулём.
            fun Double.finiteOrZero() = if (kotlin.math.abs(this) <= Double.MAX_VALUE) this else 0.0
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val center = o.optJSONArray("center")
                val bbox = o.optJSONArray("bbox")
                // A missing center array yields NaN for both coordinates, and isValidMapCoord then
                // decides whether to keep the city.
                val lng = center?.optDouble(0, Double.NaN) ?: Double.NaN
                val lat = center?.optDouble(1, Double.NaN) ?: Double.NaN
                val west = bbox?.optDouble(0, Double.NaN) ?: Double.NaN
                val south = bbox?.optDouble(1, Double.NaN) ?: Double.NaN
                val east = bbox?.optDouble(2, Double.NaN) ?: Double.NaN
                val north = bbox?.optDouble(3, Double.NaN) ?: Double.NaN
                if (isValidMapCoord(lng, lat)) {
                    list.add(
                        CityInfo(
                            o.optString("slug"),
                            o.optString("name"),
                            lng,
                            lat,
                            west.finiteOrZero(),
                            south.finiteOrZero(),
                            east.finiteOrZero(),
                            north.finiteOrZero(),
                            o.optBoolean("beta", false),
                        )
                    )
                }
            }
            // The list is published even when the selected city has changed meanwhile; only the
            // selection fields below are guarded.
            cities.value = list
            // Пользователь успел переключиться на другой город, пока шёл запрос, — не затираем его выбор.
            if (citySlug.value != slug) return
            (list.find { it.slug == slug } ?: list.firstOrNull())?.let {
                // Takes the entry for the slug, or the first city when the slug is absent. An
                // empty list leaves every field unchanged.
                cityName.value = it.name
                cityBeta.value = it.beta
                if (isValidMapCoord(it.centerLng, it.centerLat)) {
                    cityCenter.value = it.centerLng to it.centerLat
                }
                // Нулевая bbox не перетирает текущую рамку.
                if (it.east != 0.0 || it.north != 0.0) {
                    // Only east and north are tested, so a bbox of [30.1, 59.8, 0.0, 0.0] is
                    // skipped as well.
                    cityBbox.value = listOf(it.west, it.south, it.east, it.north)
                }
                // Unlike ensureMap, this runs whenever a city entry was found, whether or not any
                // value changed.
                persistSelectedCity(
                    citySlug.value,
                    cityName.value,
                    cityBeta.value,
                    cityCenter.value,
                    cityBbox.value,
                )
            }
        } catch (e: Exception) {
            // Ошибки загрузки списка городов игнорируем.
        }
    }

    private fun loadDistricts(slug: String = citySlug.value) {
        val payload = getText("${server.value}/api/cities/$slug/districts")
        // A failed request throws to the caller and leaves districtsJson unchanged.
        if (citySlug.value == slug) districtsJson.value = payload
    }

    // Файловый кэш ответов сервера по виду данных и городу.
    private fun cacheFile(kind: String, slug: String = citySlug.value): File =
        File(getApplication<Application>().filesDir, "cache_${kind}_$slug.json")

    /**
     * Write errors are swallowed, so a cache failure never breaks a load. For example, kind
     * "events" and slug "spb" give cache_events_spb.json.
     */
    private fun saveCache(kind: String, slug: String, raw: String) {
        runCatching { cacheFile(kind, slug).writeText(raw) }
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    private fun readCache(kind: String, slug: String): String? =
        runCatching { cacheFile(kind, slug).takeIf { it.exists() }?.readText() }.getOrNull()

    // При ошибке сети показываем сохранённый ранее ответ и сообщаем, что данные из кэша;
    // без кэша ошибка пробрасывается дальше.
    private fun loadEvents(slug: String = citySlug.value) {
        val url = "${server.value}/api/cities/$slug/events"
        try {
            val payload = getText(url)
            val parsed = parseEvents(payload)
            // The payload is cached only after parseEvents succeeds, so an unparsable response
            // never replaces a good cache. It is saved even if the city has changed.
            saveCache("events", slug, payload)
            // Ответ для прежнего города не показываем.
            if (citySlug.value == slug) events.value = parsed
        } catch (e: Exception) {
            // Отмену корутины не глотаем.
            if (e is CancellationException) throw e
            // With no cache for this slug, the original network exception is rethrown.
            val cached = readCache("events", slug) ?: throw e
            if (citySlug.value == slug) {
                // Повреждённый кэш даёт пустой список.
                events.value = runCatching { parseEvents(cached) }.getOrDefault(emptyList())
                status.value = "Нет связи · показан кэш"
            }
        }
    }

    // Публикует полный список пульса и активные события для текущего города.
    private fun publishPulse(slug: String, all: List<EventItem>) {
        // A response for a city that is no longer selected is ignored.
        if (citySlug.value != slug) return
        pulseEvents.value = all
        // events keeps only unexpired items, so the live list and the pulse list stay consistent.
        events.value = all.filter { !it.expired }
    }

    // История пульса: те же события с include_expired=true; при ошибке сети используется кэш.
    private fun loadPulseEvents(slug: String = citySlug.value) {
        val url = "${server.value}/api/cities/$slug/events?include_expired=true"
        try {
            val payload = getText(url)
            val parsed = parseEvents(payload)
            saveCache("pulse", slug, payload)
            publishPulse(slug, parsed)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Если активных событий нет, берём кэш пульса; иначе оставляем активные события
            // и дополняем их истёкшими из кэша.
            if (citySlug.value == slug) {
                val cachePayload = readCache("pulse", slug)
                // A cache that fails to parse counts as no cache.
                val cached = cachePayload?.let { runCatching { parseEvents(it) }.getOrNull() }
                val live = events.value.filter { !it.expired }
                if (live.isEmpty() && cached != null) {
                    publishPulse(slug, cached)
                } else {
                    // Example: live ids 1 and 2, and a cache holding expired 2, expired 3 and
                    // active 4, give a pulse of 1, 2, 3. The duplicate 2 and the unexpired 4 are
                    // left out.
                    val liveIds = live.map { it.id }.toSet()
                    events.value = live
                    pulseEvents.value = live + cached.orEmpty().filter { it.expired && it.id !in liveIds }
                }
            }
        }
    }

    private fun loadWeather(slug: String = citySlug.value) {
        try {
            val parsed = parseWeather(getText("${server.value}/api/cities/$slug/weather"))
            if (citySlug.value == slug) {
                weather.value = parsed
                val key = weatherAlertKey(parsed)
                // A blank key never raises the flag, and neither does a key equal to
                // weatherSeenKey.
                weatherUnread.value = key.isNotBlank() && key != weatherSeenKey
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (citySlug.value == slug) {
                // On failure, the weather for this city is cleared rather than left stale.
                weather.value = WeatherInfo(null, "", emptyList())
                weatherUnread.value = false
            }
        }
    }

    private fun loadHazardAlerts(slug: String = citySlug.value) {
        try {
            val parsed = parseHazardAlertsPayload(getText("${server.value}/api/cities/$slug/alerts"))
            if (citySlug.value == slug) {
                // hiddenHazardIds is read once here, so hiding an alert later has no effect until
                // the next load.
                val hidden = hiddenHazardIds.value
                hazardHistory.value = parsed.history
                hazardAlerts.value = parsed.banner
                    .filter { it.active }
                    .filter { it.id !in hidden }
                // The unread key comes from active items in the full history, not from the
                // filtered banner, so hidden alerts still count.
                val key = hazardActiveKey(parsed.history)
                hazardUnread.value = key.isNotBlank() && key != hazardSeenKey
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (citySlug.value == slug) {
                hazardAlerts.value = emptyList()
                hazardHistory.value = emptyList()
                hazardUnread.value = false
            }
        }
    }

    /**
     * Sorting by id makes the key independent of server order. Active ids 5 and 2 give
     * "2:kind:scope|5:kind:scope", each entry filled with that item's own kind and scope.
     */
    private fun hazardActiveKey(items: List<HazardAlertItem>) = items
        .filter { it.active }
        .sortedWith { left, right -> left.id.compareTo(right.id) }
        .joinToString("|") { "${it.id}:${it.kind}:${it.scope}" }

    private fun loadTransit(slug: String = citySlug.value) {
        try {
            val payload = getText("${server.value}/api/cities/$slug/transit")
            if (citySlug.value == slug) transitJson.value = payload
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (citySlug.value == slug) {
                // On failure, the transit layer is reset to the empty collection, the same value
                // transitJson starts with.
                transitJson.value = """{"type":"FeatureCollection","features":[]}"""
            }
        }
    }

    /*
     * Holds the app's notification settings and saved places for a view model, keeping each value both
     * in a MutableStateFlow and in the "radar" shared preferences. Places are stored as a JSON array
     * and read back with their coordinates, radius and color checked. Before each device sync, every
     * setting is written to prefs, and the server is asked for places when the local list is empty or
     * unreadable. A file download writes to a temporary file and reports progress as it goes, and
     * small blocking HTTP helpers serve the text and JSON endpoints.
     */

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

    /*
     * What the screens call, each built on the members above: category and places switches, place
     * removal by point, the seen reset, the hazard pill, the support chat over the ticket it has
     * open, and the address search.
     */
    fun toggleNotifyCategory(key: String, on: Boolean) {
        val checked = notifyCategoryChecked()
        setNotifyCategories(if (on) checked + key else checked - key)
    }

    /** Места из списка: вкл. — подсказки и по карте, и по местам ("all"), выкл. — только карта. */
    fun setNotifyPlacesEnabled(on: Boolean) = setNotifyMode(if (on) "all" else "map")

    /** Удаляет первое место с этими координатами. */
    fun removePlaceAt(lat: Double, lng: Double) {
        val index = places.value.indexOfFirst { it.lat == lat && it.lng == lng }
        if (index >= 0) removePlace(index)
    }

    /** Все события снова непрочитанные. */
    fun clearSeen() {
        seenIds.value = emptySet()
        prefs.edit().putStringSet("seen", emptySet()).apply()
    }

    /** Алерт показан: опасности отмечаются просмотренными; null (список уже пуст) — ничего. */
    fun showHazardAlert(alert: HazardAlertItem?) {
        if (alert != null) markHazardAlertsSeen()
    }

    /** Открывает чат: статус и подписи сразу, сообщения — с сервера. */
    fun selectSupportChat(chat: SupportChatBrief) {
        primeSupportTicket(chat.status)
        refreshSupportTicket(chat.id)
    }

    suspend fun searchAddressSuggestions(slug: String, q: String): List<AddressSuggestion> = suggestAddress(q, slug)

    /** Первая подсказка по адресу; без совпадений — ошибка, и экран пишет «Адрес не найден». */
    suspend fun findPointByAddress(slug: String, q: String): AddressSuggestion =
        searchAddressSuggestions(slug, q).firstOrNull() ?: error("Адрес не найден")

    /**
     * Найденный адрес становится точкой «рядом», как точка с карты: карта летит к ней, лента
     * сортируется по расстоянию. radiusM — радиус проверки у экрана; у точки «рядом» радиуса нет.
     */
    fun openPointMap(lat: Double, lng: Double, @Suppress("UNUSED_PARAMETER") radiusM: Int, label: String) =
        setNearbyPoint(lng, lat, label)

    /** GET /api/geocode/search?city={slug}&q={text} → [{label, lng, lat}]; точки вне карты пропускаются. */
    private fun suggestAddressRequest(query: String, model: RadarModel, slug: String): List<AddressSuggestion> {
        val url = "${model.server.value}/api/geocode/search".toHttpUrl().newBuilder()
            .addQueryParameter("city", slug).addQueryParameter("q", query.trim()).build()
        val arr = JSONArray(model.getText(url.toString()))
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val lng = o.optDouble("lng", Double.NaN)
                val lat = o.optDouble("lat", Double.NaN)
                if (isValidMapCoord(lng, lat)) add(AddressSuggestion(o.optString("label"), lng, lat))
            }
        }
    }
}
