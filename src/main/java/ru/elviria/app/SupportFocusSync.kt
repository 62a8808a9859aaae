/*
 * Turns a positive focus value into an open chat for that ticket, then reports to the model that
 * the focus was consumed.
 */
package ru.elviria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun syncSupportFocus(model: RadarModel, focus: State<Int>, ticketId: androidx.compose.runtime.MutableIntState, page: MutableState<String>) {
    LaunchedEffect(focus.value) {
        // Zero or a negative value means nothing is pending, so no state changes.
        if (focus.value > 0) {
            ticketId.intValue = focus.value
            page.value = "chat"
            model.consumeSupportFocus()
        }
    }
}
