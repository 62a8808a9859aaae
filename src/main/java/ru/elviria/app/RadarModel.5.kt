/*
 * Sends support requests to the server and finds the device's position for nearby results. Both
 * support calls post JSON carrying deviceId to server.value on the IO dispatcher. A successful
 * reply body is passed to applyInbox, and a server-supplied detail is shown through supportHint.
 * locateForNearby first checks permissions and the location service, then reuses a cached fix
 * younger than two minutes. Otherwise it asks the first enabled provider for one update and races
 * it against a 15-second timeout on the main-looper handler.
 */
package ru.elviria.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// This file shows part 5 of 11 of the RadarModel class. This part covers
// creating and sending support tickets and finding the user's location
// for nearby results. Members used here but declared in other parts:
//   val server: MutableStateFlow<String>
//   val supportHint: MutableStateFlow<String>
//   val supportFocus: MutableStateFlow<Int>
//   val deviceId: String
//   private fun applyInbox(json: JSONObject, withMessages: Boolean)
//   fun refreshSupportTicket(ticketId: Int)
//   internal fun clearLocationListener(manager: LocationManager)
//   private fun publishHere(location: Location)
//   private fun post(url: String, json: String)
//   private fun put(url: String, json: String)
class RadarModel(app: Application) : AndroidViewModel(app) {

    /**
     * Listener of the pending single-update request; it is assigned before the request is made.
     */
    private var activeLocationListener: LocationListener? = null
    private var locationTimeoutRunnable: Runnable? = null
    private val apiHttp = OkHttpClient()
    /**
     * Schedules the location timeout on the main looper, the same looper the update is delivered
     * on, so the listener and the timeout run on one thread.
     */
    private val locationHandler = Handler(Looper.getMainLooper())

    /**
     * Last published position, null until one is known; the timeout reports failure only while it
     * is still null.
     */
    private val userHere = MutableStateFlow<Pair<Double, Double>?>(null)

    private val nearHint = MutableStateFlow("")
    /**
     * True while a ticket is being created; createSupportTicket returns at once while it is set,
     * so repeated taps start only one request.
     */
    val supportBusy = MutableStateFlow(false)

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
                    applyInbox(j, withMessages = true)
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
                    applyInbox(JSONObject(txt), withMessages = true)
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
}
