/*
 * Wraps the background-work hint in a full-width card with 16 dp rounded corners, a panel fill and
 * a 1 dp Gold border, passing ink, mist and the Context unchanged to PlacesTabCardContent.
 */
package ru.elviria.app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PlacesTabCard(
    private val panel: Color,
    private val ink: Color,
    private val mist: Color,
    private val context: Context
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = panel,
                border = BorderStroke(1.dp, Gold)
            ) {
                // A new PlacesTabCardContent is built on each recomposition and invoked at once;
                // it keeps only its constructor values, so rebuilding it loses nothing.
                PlacesTabCardContent(ink, mist, context)()
            }
    }
}
