/* Stand-in for the RuStore push SDK's error type (the SDK is not served here). */
package ru.rustore.sdk.pushclient.messaging.exception

class RuStorePushClientException(message: String) : Exception(message)
