/*
 * Drives periodic soft refreshes of the shared model from a coroutine.
 */
package ru.elviria.app

import kotlinx.coroutines.delay

// Refreshes the model every 30 seconds until the coroutine is cancelled.
internal suspend fun softRefreshLoop(model: RadarModel) {
    while (true) {
        // The delay comes first, so the first refresh waits a full interval.
        delay(30_000)
        model.softRefresh()
    }
}
