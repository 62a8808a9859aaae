/*
 * Debounces the active search by waiting 160 ms, then publishing the trimmed draft lowercased with
 * Locale.ROOT, independent of device locale.
 */
package ru.elviria.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import java.util.Locale

internal suspend fun debounceActiveSearch(
    activeSearchDraft: MutableState<String>,
    activeSearchQuery: MutableState<String>,
) {
    delay(160)
    activeSearchQuery.value = activeSearchDraft.value.trim().lowercase(Locale.ROOT)
}
