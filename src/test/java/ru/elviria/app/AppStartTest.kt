/*
 * Starts the app under Robolectric and checks what RadarApp's startup leaves behind: a default
 * uncaught-exception handler that writes last_crash.txt, two notification channels that differ in
 * vibration, the MapLibre and Yandex ads readiness flags, and a push token that is saved in prefs
 * and sent to TestServer under the device id. The ads flag and the token appear only after the
 * main looper is idled, so each check comes after the idle it needs.
 */
package ru.elviria.app

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun onCreateInstallsCrashLogChannelsSdksAndPushTokens() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is RadarApp)
        val prefs = app.getSharedPreferences("radar", Context.MODE_PRIVATE)
        TestServer.use(app)
        // commit writes the device id synchronously, before the push flow runs; the server record
        // is later looked up under this same id.
        prefs.edit().putString("device", "dev-start").commit()

        // Calls the handler the app installed directly, so the crash report is written without any
        // thread actually dying.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(File(app.filesDir, "last_crash.txt").readText().contains("IllegalStateException: boom"))

        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertTrue(nm.getNotificationChannel("gorod_pulse").shouldVibrate())
        assertFalse(nm.getNotificationChannel("gorod_pulse_novibrate").shouldVibrate())
        assertTrue(RadarApp.mapLibreReady)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(RadarApp.yandexAdsReady)

        assertEquals(null, prefs.getString("push_token", null))
        startFirebase()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        shadowOf(Looper.getMainLooper()).idle()
        val token = prefs.getString("push_token", null)
        assertNotNull(token)
        // Waits at most 200 × 50 ms, about 10 s, for the device record; if it never arrives, the
        // next assertion compares the token with null and fails.
        repeat(200) { if (TestServer.server.device("dev-start") == null) Thread.sleep(50) } // DeviceSync posts off the main thread
        assertEquals(token, TestServer.server.device("dev-start")?.get("push_token"))
        // Firebase's token request ends in the app's failure listener: no real project or Play services here.
        repeat(200) { if (ShadowLog.getLogsForTag("FcmPush").isEmpty()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(ShadowLog.getLogsForTag("FcmPush").any { it.msg.startsWith("token:") })
    }
}
