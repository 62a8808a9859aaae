/*
 * Pushes device notification settings and saved places from the "radar" SharedPreferences to a
 * server over HTTP, and fetches the places back. syncFromPrefs queues syncFromPrefsBlocking on one
 * background thread, which POSTs a JSON settings patch to /api/devices and then PUTs the place
 * list to /api/devices/{id}/places. fetchPlacesBlocking GETs that same path. Both directions run
 * places through parsePlaceArray, so only entries with accepted coordinates and a clamped radius
 * are sent or returned.
 */
package ru.elviria.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Пуш настроек устройства и сохранённых мест на сервер.
 */
object DeviceSync {
    /**
     * One shared client with connect, read and write timeouts, so a blocked call fails within
     * about 15 seconds of inactivity instead of hanging the sync thread.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * A single-thread executor runs queued syncs one at a time in submission order; the daemon
     * thread does not keep the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "RadarDeviceSync").apply { isDaemon = true }
    }

    fun syncFromPrefs(context: Context) {
        // The task keeps only the application context, not the caller's context, while it waits in
        // the queue.
        val app = context.applicationContext
        io.execute {
            try {
                syncFromPrefsBlocking(app)
            } catch (e: Throwable) {
                Log.w("DeviceSync", "sync: ${e.message}")
            }
        }
    }

    /** Синхронный пуш настроек и мест. */
    @Throws(IOException::class, JSONException::class)
    fun syncFromPrefsBlocking(context: Context) {
        val p = context.getSharedPreferences("radar", Context.MODE_PRIVATE)
        val server = (p.getString("server", "https://radar-server.example") ?: "")
            .trim().trimEnd('/')
            .ifBlank { "https://radar-server.example" }
        // A URL without an http or https scheme stops the sync after a warning.
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            Log.w("DeviceSync", "bad server url"); return
        }
        // Without a stored device id nothing is sent, and the method returns quietly.
        val deviceId = p.getString("device", null) ?: return
        val pushToken = p.getString("push_token", "") ?: ""
        val fcmToken = p.getString("fcm_token", "") ?: ""
        // Every setting falls back to its default when absent, so the patch always carries the
        // full set of keys.
        val patch = JSONObject()
            .put("device_id", deviceId)
            .put("city_slug", p.getString("city", "zelenodolsk") ?: "zelenodolsk")
            .put("notify_roads", p.getBoolean("notify_roads", true))
            .put("notify_routes", p.getBoolean("notify_routes", true))
            .put("notify_mode", p.getString("notify_mode", "all") ?: "all")
            .put("notify_hazard", p.getBoolean("notify_hazard", true))
            .put("notify_weather", p.getBoolean("notify_weather", true))
            .put("notify_categories", p.getString("notify_categories", "") ?: "")
            .put("push_token", pushToken)
            .put("fcm_token", fcmToken)
            .toString()
        // If this POST throws, the places push below is skipped.
        post("$server/api/devices", patch)
        pushPlacesIfSafe(p, server, deviceId)
    }

    /** GET сохранённых на сервере мест. */
    fun fetchPlacesBlocking(context: Context): List<PlaceItem>? {
        val p = context.getSharedPreferences("radar", Context.MODE_PRIVATE)
        val server = (p.getString("server", "https://radar-server.example") ?: "")
            .trim().trimEnd('/')
            .ifBlank { "https://radar-server.example" }
        // Returns null rather than an empty list for a bad URL, missing device id or any request
        // or parse failure, so callers can tell "unknown" from "no places".
        if (!server.startsWith("http://") && !server.startsWith("https://")) return null
        val deviceId = p.getString("device", null) ?: return null
        return try {
            val req = Request.Builder()
                .url("$server/api/devices/$deviceId/places")
                .get()
                .build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw IllegalStateException("places ${r.code}")
                val o = JSONObject(r.body?.string().orEmpty())
                // A response without a "places" array yields an empty list.
                parsePlaceArray(o.optJSONArray("places") ?: JSONArray())
            }
        } catch (e: Throwable) {
            Log.w("DeviceSync", "places get: ${e.message}")
            null
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun pushPlacesIfSafe(p: SharedPreferences, server: String, deviceId: String) {
        val placesRaw = p.getString("places", null)?.trim().orEmpty()
        // Stored places that are not valid JSON abort the push, so nothing is sent.
        val arr = if (placesRaw.isEmpty()) JSONArray() else try { JSONArray(placesRaw) } catch (_: Throwable) { return }
        val placesKnown = p.getBoolean("places_known", false)
        // Пустой список отправляется только если места на сервере уже известны.
        if (arr.length() == 0 && !placesKnown) return
        // Only label, lng, lat and radius_m are sent; color and any rejected entries are left out.
        val validPlaces = parsePlaceArray(arr)
        val outArr = JSONArray()
        for (pl in validPlaces) {
            outArr.put(JSONObject()
                .put("label", pl.label)
                .put("lng", pl.lng)
                .put("lat", pl.lat)
                .put("radius_m", pl.radiusM))
        }
        put("$server/api/devices/$deviceId/places",
            JSONObject().put("places", outArr).toString())
    }

    private fun parsePlaceArray(arr: JSONArray): List<PlaceItem> {
        val out = mutableListOf<PlaceItem>()
        for (i in 0 until arr.length()) {
            // Skips non-object entries and entries whose lng or lat is missing or JSON null, then
            // any pair that isValidMapCoord rejects.
            val o = arr.optJSONObject(i) ?: continue
            if (o.isNull("lng") || o.isNull("lat")) continue
            val lng = o.optDouble("lng", Double.NaN)
            val lat = o.optDouble("lat", Double.NaN)
            if (!isValidMapCoord(lng, lat)) continue
            out.add(PlaceItem(
                label = o.optString("label"),
                lng = lng,
                lat = lat,
                radiusM = o.optInt("radiusM", o.optInt("radius_m", 800))
                    .coerceIn(50, 20000),
                color = o.optString("color").ifBlank { "" },
            ))
        }
        return out
    }

    @Throws(IOException::class)
    private fun post(url: String, json: String) {
        val body = json.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(url).post(body).build()
        // The response is closed unread, so an error status does not throw; only transport
        // failures raise IOException.
        http.newCall(req).execute().use { /* ignore */ }
    }

    @Throws(IOException::class)
    private fun put(url: String, json: String) {
        val body = json.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(url).put(body).build()
        http.newCall(req).execute().use { /* ignore */ }
    }
}
