/*
 * Turns incoming push messages into local notifications, filtering them by quiet hours and
 * dropping repeats. show reads the "radar" preferences and skips a message during quiet hours
 * unless isEmergencyHazardPush accepts it. It then checks a shared map of content keys and their
 * last-seen times, so the same content within 90 seconds is dropped. Next it creates both channels
 * and picks the vibrating or silent one from notify_vibrate. The content key is also the
 * notification id and the tap PendingIntent request code, so identical content replaces its
 * earlier notification.
 */
package ru.elviria.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.ConcurrentHashMap

/** Короткая пауза, чтобы одинаковые уведомления не показывались повторно. */
object PushNotify {
    private const val CHANNEL_SILENT = "gorod_pulse_novibrate"
    private const val CHANNEL_VIBRATE = "gorod_pulse"
    private const val DEDUPE_MS = 90_000L

    /**
     * Content key to the last elapsedRealtime it arrived; concurrent map because show can run from
     * several threads at once.
     */
    private val recent = ConcurrentHashMap<Int, Long>()

    /**
     * A null topic counts as empty, so a null topic and an empty one give the same key; masking
     * the sign bit keeps the id non-negative.
     */
    fun notificationKey(title: String, body: String, topic: String?): Int =
        "${topic.orEmpty()}|$title|$body".hashCode() and 0x7FFFFFFF

    fun show(context: Context, title: String, body: String, topic: String? = null) {
        val prefs = context.getSharedPreferences("radar", Context.MODE_PRIVATE)
        if (!isEmergencyHazardPush(topic, title, body) && isInQuietHours(prefs)) {
            Log.i("PushNotify", "quiet hours, skip non-hazard")
            return
        }
        val vibrate = prefs.getBoolean("notify_vibrate", true)
        val key = notificationKey(title, body, topic)
        // Monotonic clock, so changing the wall-clock time cannot reopen or extend the dedupe
        // window.
        val now = SystemClock.elapsedRealtime()
        // The time is stored before the check, so even dropped repeats renew the window: shown at
        // 0 s, repeated at 60 s (dropped, stamp 60 s), repeated at 140 s (80 s gap, dropped
        // again).
        val prev = recent.put(key, now)
        if (prev != null && now - prev < DEDUPE_MS) {
            Log.i("PushNotify", "dedupe key=$key")
            return
        }
        // Pruning only starts at 64 entries and removes keys older than 90 seconds.
        pruneRecent(now)

        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        ensureChannels(nm)

        val channelId = if (vibrate) CHANNEL_VIBRATE else CHANNEL_SILENT
        // A per-key request code plus FLAG_UPDATE_CURRENT gives each distinct content its own
        // PendingIntent.
        val tap = PendingIntent.getActivity(
            context,
            key,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .setOnlyAlertOnce(true)
        // The silent branch adds setSilent and a zero vibration pattern on top of the silent
        // channel.
        if (!vibrate) {
            builder.setSilent(true)
            builder.setVibrate(longArrayOf(0L))
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        }
        nm.notify(key, builder.build())
    }

    private fun ensureChannels(nm: NotificationManager) {
        val vibe = NotificationChannel(
            CHANNEL_VIBRATE,
            "Городской Пульс",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Новости города, опасность и погода"
            enableVibration(true)
        }
        val silent = NotificationChannel(
            CHANNEL_SILENT,
            "Городской Пульс без вибрации",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Те же уведомления, без вибрации"
            enableVibration(false)
            setSound(null, null)
        }
        nm.createNotificationChannel(vibe)
        nm.createNotificationChannel(silent)
    }

    private fun pruneRecent(now: Long) {
        if (recent.size < 64) return
        val cutoff = now - DEDUPE_MS
        recent.entries.removeIf { it.value < cutoff }
    }
}
