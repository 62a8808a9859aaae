package ru.elviria.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class RadarModel(application: Application) : AndroidViewModel(application) {

    private val server = MutableStateFlow("https://api.service.example")
    private val prefs: SharedPreferences = application.getSharedPreferences("radar_gorod_prefs", Context.MODE_PRIVATE)

    private val status = MutableStateFlow("")

    private val apiHttp: OkHttpClient = OkHttpClient()
    private var refreshJob: Job? = null
    private var softRefreshJob: Job? = null

    private val weather = MutableStateFlow(WeatherInfo())
    private val weatherUnread = MutableStateFlow(false)
    private var weatherSeenKey = ""
    private val hazardAlerts = MutableStateFlow<List<HazardAlertItem>>(emptyList())
    private val hazardHistory = MutableStateFlow<List<HazardAlertItem>>(emptyList())
    private val hazardUnread = MutableStateFlow(false)
    private var hazardSeenKey = ""
    private val hiddenHazardIds = MutableStateFlow<Set<Int>>(emptySet())

    private val cityRegionName = MutableStateFlow("")
    private val citySources = MutableStateFlow<List<CitySourceItem>>(emptyList())
    private val citySlug = MutableStateFlow("")
    private val appUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    private val updateCheckStatus = MutableStateFlow("")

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
        val token = citySlug.value
        viewModelScope.launch(Dispatchers.IO) { loadHazardAlerts(token) }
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
        val token = citySlug.value
        softRefreshJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                loadEvents(token)
                loadPulseEvents(token)
                loadWeather(token)
                loadHazardAlerts(token)
                loadTransit(token)
                runCatching { loadDistricts(token) }
                runCatching { syncDevice(token) }
                checkAppUpdate()
                if (citySlug.value != token) return@launch
                if (status.value.isEmpty() ||
                    status.value.contains("нет связи", ignoreCase = true) ||
                    status.value.contains("", ignoreCase = true) ||
                    status.value.contains("не удалось", ignoreCase = true) ||
                    status.value.contains("failed", ignoreCase = true) ||
                    status.value.contains("", ignoreCase = true)
                ) {
                    status.value = ""
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (citySlug.value != token) return@launch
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

}
