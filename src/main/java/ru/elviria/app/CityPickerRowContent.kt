/*
 * Draws one row of a city picker. The city label takes the remaining width, an active city is
 * tinted Gold and followed by a check mark, and a trailing pin button calls onTogglePin. All state
 * comes in through the constructor, so pinning itself is not handled here and the row only
 * reflects what the caller passes.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class CityPickerRowContent(
    private val city: CityInfo,
    private val active: Boolean,
    private val ink: Color,
    private val onTogglePin: () -> Unit,
    private val isPinned: Boolean,
    private val mist: Color,
) {

    @Composable
    fun Content() {
        Row(
            modifier = Modifier.Companion.padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Companion.CenterVertically
    ) {
        // weight(1f) makes the label absorb all free width, which keeps the check mark and pin
        // button pushed to the right. The same active-or-ink colour goes both to cityLabel and to
        // Text.
        Text(cityLabel(city.name, city.beta, if (active) Gold else ink), Modifier.Companion.weight(1f),
            color = if (active) Gold else ink,
            style = MaterialTheme.typography.titleMedium
        )
        if (active) Text("✓", color = Gold, modifier = Modifier.Companion.padding(end = 4.dp))
        IconButton(onClick = onTogglePin) {
            // Icon, description and tint all switch on isPinned, so a pinned city shows a filled
            // Gold pin and an unpinned one an outlined pin in mist.
            val pinIcon = if (isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin
            val pinLabel = if (isPinned) "Открепить" else "Закрепить"
            Icon(
                imageVector = pinIcon,
                contentDescription = pinLabel,
                tint = if (isPinned) Gold else mist,
                modifier = Modifier.Companion.size(20.dp)
            )
        }
    }
    }
}
