/*
 * Draws a category caption as labelLarge text padded 12 by 8 dp in the fixed Gold color; unlike
 * PlacesTabLabel it takes no color State, so its color never changes.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PlacesTabCategory(
    private val categoryLabel: String
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            Text(
                categoryLabel,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelLarge,
                color = Gold
            )
    }
}
