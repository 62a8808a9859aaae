/*
 * Polls support data every 4 seconds: the open ticket while the chat page shows a positive id,
 * otherwise the ticket list.
 */
package ru.elviria.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * The loop never returns on its own; only cancellation of the calling coroutine ends it.
 */
suspend fun supportRefreshLoop(model: RadarModel, page: MutableState<String>, ticketId: androidx.compose.runtime.MutableIntState) {
    // When the app foregrounds: refresh at once (catch up after away) and poll every 4s.
    while (true) {
        if (page.value == "chat" && ticketId.intValue > 0) model.refreshSupportTicket(ticketId.intValue)
        else model.refreshSupportList()
        delay(4000)
    }
}
