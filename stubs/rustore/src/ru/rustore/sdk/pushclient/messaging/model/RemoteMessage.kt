/* Stand-in for the RuStore push SDK's message (the SDK is not served here): data and an optional notification. */
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification?,
)

class Notification(
    val title: String?,
    val body: String?,
)
