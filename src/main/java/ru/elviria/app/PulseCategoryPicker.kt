/*
 * Renders a scrollable category picker with a first row that clears the filter, followed by one
 * row per category pair. Tapping any row writes its key, or null for the first row, into the
 * shared categoryFilter state and sets categoryPickerOpen to false. The row matching the current
 * filter is drawn with the highlight color and a Gold border, while the others use panel and line.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Implementing the composable function type lets an instance be passed wherever a composable
 * lambda is expected, with all state supplied through the constructor.
 */
internal class PulseCategoryPicker(
    private val panel: Color,
    private val line: Color,
    private val categories: List<Pair<String, String>>,
    private val categoryFilter: MutableState<String?>,
    private val categoryPickerOpen: MutableState<Boolean>,
    private val ink: Color,
) : @Composable () -> Unit{
    @Composable
    override operator fun invoke() {
        // Capping the height at 360 dp and adding vertical scroll keeps a long category list
        // scrolling inside the picker rather than growing it.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Surface(
                onClick = {
                    categoryFilter.value = null
                    categoryPickerOpen.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = if (categoryFilter.value == null) Color(0x22C4A035) else panel,
                border = BorderStroke(1.dp, if (categoryFilter.value == null) Gold else line),
            ) {
                PulseCategoryPickerAllLabel(ink, categoryFilter)
            }
            // Each pair is key first and label second: only the key is compared and stored, only
            // the label is shown, so duplicate keys highlight together.
            categories.forEach { (key, label) ->
                val active = categoryFilter.value == key
                Surface(
                    onClick = {
                        categoryFilter.value = key
                        categoryPickerOpen.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = if (active) Color(0x22C4A035) else panel,
                    border = BorderStroke(1.dp, if (active) Gold else line),
                ) {
                    PulseCategoryPickerRowLabel(active, ink, label)
                }
            }
        }
    }
}

// The picker's first row: every category.
@Composable
private fun PulseCategoryPickerAllLabel(ink: Color, categoryFilter: MutableState<String?>) {
    Text(
        "Все категории",
        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = if (categoryFilter.value == null) Gold else ink,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun PulseCategoryPickerRowLabel(active: Boolean, ink: Color, label: String) {
    Text(label, Modifier.padding(horizontal = 12.dp, vertical = 10.dp), color = if (active) Gold else ink, style = MaterialTheme.typography.bodyMedium)
}
