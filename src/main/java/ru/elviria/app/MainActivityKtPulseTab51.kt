/*
 * Restores the archive's visible count to 12, the same value MainActivityKtPulseTab41 sets.
 */
package ru.elviria.app

import androidx.compose.runtime.MutableIntState

internal fun MainActivityKtPulseTab51(archiveVisible: MutableIntState) {
    archiveVisible.intValue = 12
}
