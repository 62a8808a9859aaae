/*
 * Text button that clears the close-confirmation flag, then asks the model to close the ticket
 * whose id is held.
 */
package ru.elviria.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun supportCloseConfirmButton(model: RadarModel, confirmClose: MutableState<Boolean>, ticketId: androidx.compose.runtime.MutableIntState) {
    // The ticket id is read when clicked, not when composed.
    TextButton(onClick = { confirmClose.value = false; model.closeSupport(ticketId.intValue) }) { Text("Закрыть обращение", color = Sos) }
}
