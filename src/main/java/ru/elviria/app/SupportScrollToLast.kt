/*
 * Scrolls the support list to its last line when the line count or page changes while the chat
 * page is showing.
 */
package ru.elviria.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun scrollSupportToLast(listState: LazyListState, page: MutableState<String>, lines: State<List<SupportLine>>) {
    // New message → scroll to the last line.
    LaunchedEffect(lines.value.size, page.value) {
        // Keying on the page as well also scrolls on return to chat; an empty list is skipped
        // because its lastIndex is -1.
        if (page.value == "chat" && lines.value.isNotEmpty())
            listState.animateScrollToItem(lines.value.lastIndex)
    }
}
