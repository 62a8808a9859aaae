/* Stand-in for the RuStore push SDK's logger (the SDK is not served here): writes to logcat. */
package ru.rustore.sdk.pushclient.common.logger

import android.util.Log

interface Logger {
    fun info(message: String)
}

class DefaultLogger(private val tag: String = "RuStorePush") : Logger {
    override fun info(message: String) {
        Log.i(tag, message)
    }
}
