/*
 * Runs application startup. It installs a crash logger first, then initialises MapLibre and Yandex
 * ads, recording success in volatile companion flags that any thread can read. It creates the same
 * two notification channels that PushNotify uses, then after 800 ms on the main looper requests
 * push tokens from RuStore and Firebase. Each token is written to the "radar" preferences before
 * DeviceSync.syncFromPrefs runs, so sync can run once per provider, in whichever order the
 * callbacks arrive. Every step is wrapped so that a failure is only logged and never stops
 * startup.
 */
package ru.elviria.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.yandex.mobile.ads.common.MobileAds
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.maplibre.android.MapLibre
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.common.logger.DefaultLogger

class RadarApp : Application() {
    companion object {
        /**
         * Becomes true only from the ads callback, so it stays false until that callback fires,
         * and after any init exception.
         */
        @Volatile
        var yandexAdsReady = false
        @Volatile
        var mapLibreReady = false

        fun markMapLibreReady() {
            mapLibreReady = true
        }
    }
    override fun onCreate() {
        super.onCreate()
        // Installed before the other SDKs so that crashes during their setup are also written to
        // disk.
        installCrashLog()
        // On failure the map flag simply stays false and startup continues.
        runCatching { MapLibre.getInstance(this) }
            .onSuccess { markMapLibreReady() }
            .onFailure { Log.e("RadarApp", "MapLibre init: ${it.message}", it) }
        runCatching {
            MobileAds.initialize(this) {
                yandexAdsReady = true
                Log.i("RadarApp", "MobileAds ready")
            }
        }.onFailure {
            yandexAdsReady = false
            Log.e("RadarApp", "MobileAds init: ${it.message}", it)
        }
        // The ids must match PushNotify's constants; creating the channels here means they exist
        // before any push arrives.
        runCatching {
            val nm = getSystemService(NotificationManager::class.java)!!
            val vibe = NotificationChannel(
                "gorod_pulse",
                "Городской Пульс",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Новости города, опасность и погода"
                enableVibration(true)
            }
            val silent = NotificationChannel(
                "gorod_pulse_novibrate",
                "Городской Пульс без вибрации",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Те же уведомления, без вибрации"
                enableVibration(false)
                setSound(null, null)
            }
            nm.createNotificationChannel(vibe)
            nm.createNotificationChannel(silent)
        }.onFailure { Log.w("RadarApp", "channel: ${it.message}") }

        // Пуш-SDK инициализируются с задержкой после старта приложения.
        Handler(Looper.getMainLooper()).postDelayed({ initDeferredSdks() }, 800L)
    }

    private fun initDeferredSdks() {
        // A blank id skips RuStore entirely, but the Firebase token request below still runs.
        val projectId = "YOUR_RUSTORE_PROJECT_ID".trim()
        if (projectId.isNotEmpty()) {
            try {
                RuStorePushClient.init(
                    this,
                    projectId = projectId,
                    logger = DefaultLogger()
                )
                // Only the first six characters of the id are logged.
                Log.i("RadarPush", "init ok project=${projectId.take(6)}…")
                val app = this
                RuStorePushClient.getToken()
                    .addOnSuccessListener { token ->
                        Log.i("RadarPush", "token ok len=${token.length}")
                        // apply updates the in-memory preferences at once, so the sync call on the
                        // next line already sees the new token.
                        app.getSharedPreferences("radar", Context.MODE_PRIVATE)
                            .edit().putString("push_token", token).apply()
                        DeviceSync.syncFromPrefs(app)
                    }
                    .addOnFailureListener { Log.w("RadarPush", "token: ${it.message}") }
            } catch (e: Exception) {
                Log.w("RadarPush", "init: ${e.message}")
            }
        } else Log.w("RadarPush", "init skipped: empty project id")
        // This is independent of the RuStore result, so either provider alone can register a
        // token.
        runCatching {
            val app = this
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    Log.i("FcmPush", "token ok len=${token.length}")
                    app.getSharedPreferences("radar", Context.MODE_PRIVATE)
                        .edit().putString("fcm_token", token).apply()
                    DeviceSync.syncFromPrefs(app)
                }
                .addOnFailureListener { Log.w("FcmPush", "token: ${it.message}") }
        }.onFailure { Log.w("FcmPush", "init: ${it.message}") }
    }

    private fun installCrashLog() {
        // The previous handler is kept and called last, so the platform's normal crash handling
        // still happens after the report is written.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching {
                val sw = StringWriter()
                ex.printStackTrace(PrintWriter(sw))
                val report = buildString {
                    // The report starts with epoch milliseconds, then the thread name, the version
                    // line and the stack trace.
                    append(System.currentTimeMillis()).append('\n')
                    append("thread=").append(thread.name).append('\n')
                    append("version=${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n")
                    append(sw.toString())
                    append('\n')
                }
                // writeText overwrites the file, so only the most recent crash is kept.
                File(filesDir, "last_crash.txt").writeText(report)
                Log.e("RadarCrash", report)
            }
            prev?.uncaughtException(thread, ex)
        }
    }
}
