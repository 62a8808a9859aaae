/*
 * Draws a help list as an accordion, built as a composable function object. Each HelpFaqItem sits
 * in a tappable rounded Surface, and the shared openIndex state holds the open item's position, or
 * -1 when none is, so at most one item is open.
 */
package ru.elviria.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SettingsHelpBlockLambda(
    private val items: List<HelpFaqItem>,
    private val openIndex: MutableIntState,
    private val ink: Color,
    private val mist: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items.forEachIndexed { i, item ->
                val selected = openIndex.value == i
                Surface(
                    // Tapping the open item collapses it, otherwise it opens this one
                    onClick = remember(selected, i) { { openIndex.value = if (selected) -1 else i } },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) Color(0x14000000) else Color.Transparent
                ) {
                    SettingsHelpItemContent(selected, item, ink, mist)
                }
            }
        }
    }
}

// One question; its answer shows under it while selected.
@Composable
private fun SettingsHelpItemContent(selected: Boolean, item: HelpFaqItem, ink: Color, mist: Color) {
    Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(item.question, color = ink, style = MaterialTheme.typography.bodyMedium)
        if (selected) Text(item.answer, color = mist, style = MaterialTheme.typography.bodySmall)
    }
}
