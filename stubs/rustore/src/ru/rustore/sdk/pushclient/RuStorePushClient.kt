/*
 * Stand-in for the RuStore push client (the RuStore push SDK is not served here): init keeps the
 * project id; getToken hands out one token, made on the first request and kept, through a Task
 * completed on the main looper, or fails while the client is not initialised.
 */
package ru.rustore.sdk.pushclient

import android.app.Application
import android.os.Handler
import android.os.Looper
import java.util.UUID
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.common.logger.Logger
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException

object RuStorePushClient {
    private var projectId: String? = null
    private var token: String? = null

    fun init(application: Application, projectId: String, logger: Logger) {
        this.projectId = projectId
        logger.info("init project=$projectId app=${application.packageName}")
    }

    fun getToken(): Task<String> {
        val task = Task<String>()
        Handler(Looper.getMainLooper()).post {
            task.complete(
                if (projectId == null) Result.failure(RuStorePushClientException("RuStorePushClient is not initialised"))
                else Result.success(token ?: UUID.randomUUID().toString().also { token = it })
            )
        }
        return task
    }
}
