/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is stored in the "radar"
 * preferences and passed on through DeviceSync, and each incoming message is reduced to a title,
 * body and optional topic for PushNotify.
 */
package ru.elviria.app

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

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
