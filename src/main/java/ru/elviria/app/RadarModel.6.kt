/*
 * Holds map state for the app and, on request, locates the user and picks the nearest city during
 * onboarding. locateAndSelectNearestCity checks permission and the city list. It then either
 * reuses a recent cached fix or registers a LocationListener with a 30-second timeout on the main
 * looper. Every successful path ends in finishWith, and progress is reported through
 * onboardCityLocate phases "searching", "error" and "done". The listener and timeout live in
 * fields so clearLocationListener can cancel both, and the user's point is kept in
 * SharedPreferences as floats under near_lng and near_lat.
 */
package ru.elviria.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RadarModel(application: Application) : AndroidViewModel(application) {

    private val prefs: SharedPreferences = application.getSharedPreferences("elviria_settings", Context.MODE_PRIVATE)
    private val selected = MutableStateFlow<EventItem?>(null)
    private val userHere = MutableStateFlow<Pair<Double, Double>?>(null)
    /**
     * Counter bumped on every new point, for example from n to n+1, so observers see a change even
     * when the same coordinates are set twice, because a StateFlow does not re-emit an equal
     * value.
     */
    private val userFly = MutableStateFlow(0)
    val nearHint = MutableStateFlow("")
    val cities = MutableStateFlow<List<CityInfo>>(emptyList())
    /**
     * A missing, null or empty stored slug all fall back to the build default, so a stored ""
     * never becomes the current city.
     */
    private val citySlug = MutableStateFlow(prefs.getString("city", BuildConfig.DEFAULT_CITY)?.ifEmpty { BuildConfig.DEFAULT_CITY } ?: BuildConfig.DEFAULT_CITY)
    private val cityName = MutableStateFlow("")
    val onboardCityLocate = MutableStateFlow<OnboardCityLocate?>(null)
    /**
     * Only one location request is tracked at a time; these two fields are what
     * clearLocationListener cancels.
     */
    private var activeLocationListener: LocationListener? = null
    private val locationHandler = Handler(Looper.getMainLooper())
    private var locationTimeoutRunnable: Runnable? = null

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
        val resolved = Ref.BooleanRef()
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (resolved.element) return
                resolved.element = true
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
    private fun RadarModel.finishWith(location: Location) {
        publishHere(location)
        if (applyNearestCity(location.longitude, location.latitude)) {
            onboardCityLocate.value = OnboardCityLocate(
                phase = "done",
                message = cityName.value,
                done = true,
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
            trackAppStat(it.id, "card_open")
        }
    }
}
