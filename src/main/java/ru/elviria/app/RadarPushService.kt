/*
 * Handles RuStore push events. A new token is saved to the "radar" preferences and then device
 * sync runs; each incoming message is reduced to a title, a body and an optional topic and passed
 * to PushNotify.show. Logs record only lengths and keys, never the token or the body text.
 */
package ru.elviria.app

import android.util.Log
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

class RadarPushService : RuStoreMessagingService() {

    override fun onNewToken(token: String) {
        Log.i("RadarPush", "new token len=${token.length}")
        getSharedPreferences("radar", MODE_PRIVATE).edit().putString("push_token", token).apply()
        DeviceSync.syncFromPrefs(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Notification fields take priority over data fields, with a fixed title and an empty body
        // as the last fallback. A message that has a notification payload still goes through
        // PushNotify.show.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "Городской пульс"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: ""
        val topic = message.data["topic"]
        Log.i(
            "RadarPush",
            "message title=$title bodyLen=${body.length} topic=$topic dataKeys=${message.data.keys}",
        )
        if (message.notification != null) {
            Log.i("RadarPush", "notification payload present — still dedupe via PushNotify")
        }
        PushNotify.show(this, title, body, topic)
    }

    override fun onDeletedMessages() = Unit

    /**
     * Errors are only logged; none is rethrown or retried.
     */
    override fun onError(errors: List<RuStorePushClientException>) {
        for (e in errors) {
            Log.w("RadarPush", "sdk error: ${e.message}")
        }
    }
}
