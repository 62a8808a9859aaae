/*
 * Builds a pointer-input handler that resizes the feed by vertical drags, writing each new height
 * straight into feedHeight.
 */
package ru.elviria.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal fun MapTabFeedDragHandler(feedHeight: MutableState<Dp>): suspend PointerInputScope.() -> Unit = {
    detectDragGestures(onDrag = { change, dragAmount ->
        change.consume()
        feedHeight.value = (feedHeight.value - dragAmount.y.toDp())
            .coerceIn(180.dp, 460.dp)
    })
}
