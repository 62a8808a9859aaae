/*
 * Holds the city-scoped state for a map screen as state flows and refreshes it from per-city
 * server endpoints. Each loader captures a slug before its request and publishes the response only
 * if citySlug still equals it, so a late answer for a city the user has left never overwrites the
 * current one. Event and pulse responses are mirrored to per-city files in filesDir and replayed
 * when the network fails. Weather, hazard and transit loaders fall back to empty values instead.
 * The city list and map metadata update the selected city's name, center and bbox, and persist
 * them through persistSelectedCity.
 */
package ru.elviria.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

class RadarModel(application: Application) : AndroidViewModel(application) {
    private val darkTheme = MutableStateFlow(false)
    private val server = MutableStateFlow("https://api.example")
    private val status = MutableStateFlow("")
    private val progress = MutableStateFlow<Float?>(null)
    private val events = MutableStateFlow<List<EventItem>>(emptyList())
    private val pulseEvents = MutableStateFlow<List<EventItem>>(emptyList())
    private val districtsJson = MutableStateFlow<String?>(null)
    /**
     * Starts as an empty GeoJSON FeatureCollection, the same value loadTransit restores when a
     * request fails.
     */
    private val transitJson = MutableStateFlow("""{"type":"FeatureCollection","features":[]}""")
    private val styleFile = MutableStateFlow<File?>(null)
    /**
     * An empty WeatherInfo, which loadWeather also restores on failure.
     */
    private val weather = MutableStateFlow(WeatherInfo(null, "", emptyList()))
    private val weatherUnread = MutableStateFlow(false)
    /**
     * Compared with the key built from fresh weather; weatherUnread goes true only when the new
     * key is non-blank and differs from it.
     */
    private var weatherSeenKey: String? = null
    private val hazardAlerts = MutableStateFlow<List<HazardAlertItem>>(emptyList())
    private val hazardHistory = MutableStateFlow<List<HazardAlertItem>>(emptyList())
    private val hazardUnread = MutableStateFlow(false)
    private var hazardSeenKey: String? = null
    /**
     * Alert ids listed here are removed from the banner when alerts load, but they stay in
     * hazardHistory.
     */
    private val hiddenHazardIds = MutableStateFlow<Set<Int>>(emptySet())
    private val cities = MutableStateFlow<List<CityInfo>>(emptyList())
    private val citySlug = MutableStateFlow("")
    private val cityName = MutableStateFlow("")
    private val cityBeta = MutableStateFlow(false)
    /**
     * The pair holds longitude first, then latitude, matching the [lng, lat] order of the server's
     * center arrays.
     */
    private val cityCenter = MutableStateFlow(0.0 to 0.0)
    /**
     * Holds west, south, east, north in that order, or is empty before any bbox is known.
     */
    private val cityBbox = MutableStateFlow(emptyList<Double>())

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
                if (values.all { kotlin.math.abs(it) <= kotlin.Double.MAX_VALUE }) {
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
            fun Double.finiteOrZero() = if (kotlin.math.abs(this) <= kotlin.Double.MAX_VALUE) this else 0.0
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

}
