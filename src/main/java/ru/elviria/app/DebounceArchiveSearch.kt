/*
 * Debounces the archive search by waiting 160 ms, then publishing the trimmed draft lowercased
 * with Locale.ROOT, independent of device locale.
 */
package ru.elviria.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import java.util.Locale

internal suspend fun debounceArchiveSearch(
    archiveSearchDraft: MutableState<String>,
    archiveSearchQuery: MutableState<String>,
) {
    delay(160)
    archiveSearchQuery.value = archiveSearchDraft.value.trim().lowercase(Locale.ROOT)
}
