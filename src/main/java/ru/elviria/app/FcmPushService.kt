/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is stored in the "radar"
 * preferences and passed on through DeviceSync, and each incoming message is reduced to a title,
 * body and optional topic for PushNotify.
 */
package ru.elviria.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Calendar

class FcmPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.i("FcmPush", "new token len=${token.length}")
        // Written first because syncFromPrefs receives only the context, not the token.
        getSharedPreferences("radar", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply()
        DeviceSync.syncFromPrefs(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Notification payload wins over data keys, so a data-only message still gets a title and,
        // at worst, an empty body.
        val title = message.notification?.title ?: message.data["title"] ?: "Городской пульс"
        val body = message.notification?.body ?: message.data["body"] ?: ""
        val topic = message.data["topic"]
        Log.i("FcmPush", "message title=$title bodyLen=${body.length} topic=$topic dataKeys=${message.data.keys}")
        PushNotify.show(this, title, body, topic)
    }
}

/*
 * Decides from saved settings and the local clock whether quiet hours are on, and flags a push as
 * a hazard alert by topic or by keywords.
 */

/** Начало тихого часа по умолчанию (час). */
internal const val QUIET_DEFAULT_HOUR_START = 22

/** Конец тихого часа по умолчанию (час). */
internal const val QUIET_DEFAULT_HOUR_END = 8

/**
 * Returns a bound in minutes since midnight: the minute key wins when present, clamped to 0..1439;
 * otherwise the legacy hour key, clamped to 0..23, times 60, so hour 22 gives 1320.
 */
private fun loadQuietMinuteFromPrefs(
    prefs: SharedPreferences,
    minuteKey: String,
    legacyHourKey: String,
    defaultHour: Int,
): Int {
    return if (prefs.contains(minuteKey)) {
        prefs.getInt(minuteKey, defaultHour * 60).coerceIn(0, 24 * 60 - 1)
    } else {
        prefs.getInt(legacyHourKey, defaultHour).coerceIn(0, 23) * 60
    }
}

/** Тихий час: локальное время устройства. */
internal fun isInQuietHours(prefs: SharedPreferences, now: Calendar = Calendar.getInstance()): Boolean {
    if (!prefs.getBoolean("quiet_hours", false)) return false
    val start = loadQuietMinuteFromPrefs(
        prefs,
        "quiet_start_min",
        "quiet_start",
        QUIET_DEFAULT_HOUR_START,
    )
    val end = loadQuietMinuteFromPrefs(
        prefs,
        "quiet_end_min",
        "quiet_end",
        QUIET_DEFAULT_HOUR_END,
    )
    val cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    // Equal bounds mean an empty window, so nothing is quiet.
    if (start == end) return false
    // Start is inclusive and end exclusive: with 22:00–08:00, start is 1320 and end is 480, so
    // 07:59 (479) is quiet but 08:00 is not.
    return when {
        start < end -> cur in start until end
        // интервал через полночь
        else -> cur >= start || cur < end
    }
}

/** Определяет пуш об опасности (атака, тревога). */
internal fun isEmergencyHazardPush(topic: String?, title: String, body: String): Boolean {
    // A null topic never matches here.
    if (topic.equals("hazard", ignoreCase = true)) return true
    // Lowercasing the joined text lets keyword stems match in either field.
    val t = (title + " " + body).lowercase()
    return t.contains("бпла") ||
        t.contains("беспилот") ||
        t.contains("ракетн") ||
        (t.contains("воздушн") && t.contains("тревог")) ||
        t.contains("опасность атаки")
}
