/*
 * Sets the shown flag once, after the given delay capped at 120 ms (500 waits 120); a flag already
 * set is left alone.
 */
package ru.elviria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Composable
fun softAppearDelay(delayMs: Int, shown: MutableState<Boolean>) {
    LaunchedEffect(delayMs) { if (!shown.value) { delay(minOf(delayMs.toLong(), 120L)); shown.value = true } }
}
