/*
 * Robolectric tests for push handling: the RuStore and FCM services receive messages and post
 * notifications. The tests also cover the top-level quiet-hours and hazard-detection functions.
 * Settings come from the "radar" shared preferences, which the tests write directly before each
 * step. Robolectric's shadow NotificationManager lists every notification posted, so each check is
 * a count or a channel id.
 */
package ru.elviria.app

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import ru.rustore.sdk.pushclient.messaging.model.Notification
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("radar", Context.MODE_PRIVATE)
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val shadowNm = shadowOf(nm)

    /**
     * Builds a Calendar for today at the given hour and minute, leaving seconds as they are.
     */
    private fun at(hour: Int, minute: Int) = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }

    @Test
    fun pushPostsViaPushNotifyWithQuietHoursDedupeAndChannel() {
        val rustore = Robolectric.setupService(RadarPushService::class.java)
        val fcm = Robolectric.setupService(FcmPushService::class.java)
        val road = RemoteMessage(mapOf("topic" to "roads"), Notification("Перекрытие", "ул. Ленина"))
        rustore.onMessageReceived(road)
        // The first message yields exactly one notification, on the default channel.
        assertEquals("gorod_pulse", shadowNm.allNotifications.single().channelId)
        // cancelAll empties the shadow list, so the repeat below shows that the same message is
        // not posted twice.
        nm.cancelAll()
        rustore.onMessageReceived(road)
        assertTrue(shadowNm.allNotifications.isEmpty())
        // After 91 simulated seconds, the same message counts as new and posts again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(91))
        rustore.onMessageReceived(road)
        assertEquals(1, shadowNm.allNotifications.size)

        // With vibration off, the next notification goes to a separate channel.
        prefs.edit().putBoolean("notify_vibrate", false).commit()
        fcm.onMessageReceived(com.google.firebase.messaging.RemoteMessage(Bundle().apply {
            putString("title", "Погода"); putString("body", "Сильный ветер")
        }))
        val weather = shadowNm.allNotifications.single { it.extras.getString(android.app.Notification.EXTRA_TITLE) == "Погода" }
        assertEquals("gorod_pulse_novibrate", weather.channelId)

        // The current minute of the day, from 0 to 1439. The window runs from one minute ago to an
        // hour ahead, modulo 1440. When now is 0 it gives 1439 to 60, which spans midnight.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        prefs.edit().putBoolean("quiet_hours", true)
            .putInt("quiet_start_min", (now + 1439) % 1440).putInt("quiet_end_min", (now + 60) % 1440).commit()
        rustore.onMessageReceived(RemoteMessage(emptyMap(), Notification("Концерт", "в парке")))
        // An ordinary message during quiet hours is suppressed, so the count stays at 2.
        assertEquals(2, shadowNm.allNotifications.size)
        rustore.onMessageReceived(RemoteMessage(mapOf("topic" to "hazard"), Notification("Внимание", "Укройтесь")))
        // A hazard topic still posts during quiet hours.
        assertEquals(3, shadowNm.allNotifications.size)
    }

    @Test
    fun quietHoursSpanMidnightAndFollowTheSettings() {
        // Quiet hours are off until the flag is set. The checks below show a default window of
        // 22:00 to 8:00 that crosses midnight, with the end minute excluded.
        assertFalse(isInQuietHours(prefs, at(23, 30)))
        prefs.edit().putBoolean("quiet_hours", true).commit()
        assertTrue(isInQuietHours(prefs, at(22, 0)))
        assertTrue(isInQuietHours(prefs, at(7, 59)))
        assertFalse(isInQuietHours(prefs, at(8, 0)))
        assertFalse(isInQuietHours(prefs, at(21, 59)))
        // The hour-based key "quiet_start" = 13 is honoured as 13:00 while no minute key is
        // stored. Together with the end minute 870 it gives a daytime window.
        prefs.edit().putInt("quiet_start", 13).putInt("quiet_end_min", 14 * 60 + 30).commit()
        assertTrue(isInQuietHours(prefs, at(14, 0)))
        assertFalse(isInQuietHours(prefs, at(23, 0)))
        prefs.edit().putInt("quiet_start_min", 14 * 60 + 30).commit()
        // Start equal to end makes the window empty.
        assertFalse(isInQuietHours(prefs, at(14, 30)))
    }

    @Test
    fun hazardPushIsKnownByTopicOrKeywords() {
        // The topic is matched regardless of case. Without one, keywords in the title or body
        // decide.
        assertTrue(isEmergencyHazardPush("HAZARD", "Новости", ""))
        assertTrue(isEmergencyHazardPush(null, "Угроза", "Атака БПЛА"))
        assertTrue(isEmergencyHazardPush("news", "Воздушная тревога", ""))
        // «Тревога» on its own, without the air-raid phrase, does not count as a hazard.
        assertFalse(isEmergencyHazardPush("news", "Тревога учебная", ""))
        assertFalse(isEmergencyHazardPush(null, "Концерт", "в парке"))
    }
}
