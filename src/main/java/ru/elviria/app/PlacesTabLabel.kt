/*
 * Draws one tab caption as labelLarge text padded 10 dp horizontally and 8 dp vertically, with its
 * color taken from a State.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PlacesTabLabel(
    private val label: String,
    private val fg: State<Color>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            // Reading fg.value here subscribes this composable to the State, so a changed or
            // animated color recomposes only this text and not its caller.
            Text(
                label,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelLarge,
                color = fg.value
            )
    }
}
