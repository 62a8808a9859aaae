/*
 * Draws a full-screen, scrollable FAQ page whose colours follow the model's dark-theme flag. A
 * header row holds back and close buttons, then SettingsHelpBlock shows the help items. Navigation
 * is left to the caller's two callbacks.
 */
package ru.elviria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val Ink = Color(0xFF12161B)
/**
 * The F2 alpha byte keeps both panel colours slightly translucent, and the 33 alpha on the line
 * colours keeps separators faint.
 */
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
private val LineLight = Color(0x331A1F24)
private val LineDark = Color(0x33FFFFFF)
private val MistLight = Color(0xFF5A6168)
private val MistDark = Color(0xFF9AA7B5)

/**
 * This must be assigned before SupportFaqScreen composes, because reading an unset lateinit
 * property throws.
 */
private lateinit var settingsHelpFaq: List<HelpFaqItem>

@Composable
private fun SupportFaqScreen(
    model: RadarModel,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Collecting the state flow makes a theme switch recompose the screen with the other palette.
    val dark by model.darkTheme.collectAsState()
    val panelColor = if (dark) DarkPanel else PaperPanel
    val lineColor = if (dark) LineDark else LineLight
    val textColor = if (dark) Color(0xFFE8EDF2) else Ink
    val mutedColor = if (dark) MistDark else MistLight

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackGlyph(textColor) }
            // Weight 1f gives the title the leftover width, which pushes the close button to the
            // right edge.
            Text("Частые вопросы", Modifier.weight(1f), color = textColor, style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = onClose) { CloseGlyph(mutedColor) }
        }
        // The block gets the same theme colours as the header so the page stays consistent.
        SettingsHelpBlock(settingsHelpFaq, panelColor, lineColor, textColor, mutedColor)
    }
}
