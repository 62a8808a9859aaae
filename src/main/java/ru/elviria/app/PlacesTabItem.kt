/*
 * Acts as a lazy-list item body that wraps the hint card in SoftAppear(45) and builds
 * PlacesTabCard from the same four values it was given.
 */
package ru.elviria.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class PlacesTabItem(
    private val panel: Color,
    private val ink: Color,
    private val mist: Color,
    private val context: Context
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        SoftAppear(45) {
                PlacesTabCard(panel, ink, mist, context)()
            }
    }
}
