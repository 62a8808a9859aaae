/*
 * Runs the support polling loop only while the lifecycle owner is at least started, and starts it
 * again each time the owner returns to started.
 */
package ru.elviria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

@Composable
fun supportRefreshOnStart(lifecycleOwner: LifecycleOwner, model: RadarModel, page: MutableState<String>, ticketId: androidx.compose.runtime.MutableIntState) {
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle cancels the endless loop when the owner stops, which is how polling
        // pauses.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            supportRefreshLoop(model, page, ticketId)
        }
    }
}
