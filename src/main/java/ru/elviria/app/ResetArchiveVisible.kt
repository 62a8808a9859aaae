/*
 * Restores the archive's visible count to 12, the same value resetArchiveSection sets.
 */
package ru.elviria.app

import androidx.compose.runtime.MutableIntState

internal fun resetArchiveVisible(archiveVisible: MutableIntState) {
    archiveVisible.intValue = 12
}
