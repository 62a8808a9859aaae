/*
 * Resets the archive view: expandedId becomes -1, the visible count returns to 12, and the
 * suspending scroll to the first item runs last.
 */
package ru.elviria.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

internal suspend fun resetArchiveSection(
    listState: LazyListState,
    expandedId: MutableIntState,
    archiveVisible: MutableIntState,
) {
    expandedId.intValue = -1
    archiveVisible.intValue = 12
    listState.scrollToItem(0)
}
