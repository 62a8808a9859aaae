/*
 * Builds the settings screen from a fixed palette and one composable that picks light or dark
 * colors from the model's dark-theme flow. It then stacks a title row and three bordered cards:
 * appearance, quiet hours, and app updates. Each card's values are collected from model state
 * flows, so the screen recomposes whenever one of them emits, and edits go back through the model
 * passed into the card content. A local flag shows the privacy policy dialog; the update card sets
 * it and the dialog's dismiss callback clears it.
 */
package ru.elviria.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// This file holds a slice of the MainActivity top-level declarations: the palette
// constants and the settings screen.
// Helpers used here but declared elsewhere in the file:
//   private fun PrivacyPolicyDialog(model: RadarModel, isDark: Boolean, onDismiss: () -> Unit)
//   private fun SettingsSectionHeader(title: String, subtitle: String?, titleColor: Color, subtitleColor: Color)
private val Ink = Color(0xFF12161B)
/**
 * Line colors use alpha 0x33 (51 of 255, about 20%), so card borders stay faint over either
 * background.
 */
private val LineLight = Color(0x331A1F24)
private val LineDark = Color(0x33FFFFFF)
/**
 * Panel colors use alpha 0xF2 (about 95%), so cards are nearly opaque but let a little of the
 * background through.
 */
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
private val MistLight = Color(0xFF5A6168)
private val MistDark = Color(0xFF9AA7B5)

@Composable
internal fun SettingsTab(
    model: RadarModel,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null
) {
    // Every color choice below depends on this value, so a theme switch in the model recolors the
    // whole screen on the next recomposition.
    val isDark by model.darkTheme.collectAsState()
    val cardColor = if (isDark) DarkPanel else PaperPanel
    val lineColor = if (isDark) LineDark else LineLight
    val subtle = if (isDark) MistDark else MistLight
    val fg = if (isDark) Color(0xFFE8EDF2) else Ink
    // The flag is held with remember, which keeps it across recompositions but not across activity
    // recreation.
    var showPrivacyDialog by remember { mutableStateOf(false) }

    // The dialog is emitted outside the Column and above it, and its dismiss lambda resets the
    // flag, which removes it.
    if (showPrivacyDialog) {
        PrivacyPolicyDialog(model, isDark) { showPrivacyDialog = false }
    }

    // Modifier order matters here: status-bar padding sits outside the scroll, so the inset stays
    // fixed, while the inner padding scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Настройки", color = fg, style = MaterialTheme.typography.titleLarge)
                Text("Тема и тихие часы", color = subtle, style = MaterialTheme.typography.bodySmall)
            }
            // The back button is shown only when a callback is supplied; the default null hides
            // it.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    SettingsBackIcon(subtle)
                }
            }
        }

        SettingsSectionHeader("Внешний вид", "Как выглядит приложение на экране", fg, subtle)
        // These flows are collected here and passed down as plain values, so the appearance card
        // reads state but changes it only through the model.
        val scalePercent by model.uiScale.collectAsState()
        val showGeozones by model.showNewsAreas.collectAsState()
        val roadMarkStyle by model.roadMarkStyle.collectAsState()
        Surface(shape = RoundedCornerShape(16.dp), color = cardColor, border = BorderStroke(1.dp, lineColor)) {
            SettingsAppearanceContent(model, fg, subtle, isDark, showGeozones, lineColor, roadMarkStyle, scalePercent)
        }

        SettingsSectionHeader("Уведомления", "Когда не беспокоить пушами", fg, subtle)
        val quietHours by model.quietHours.collectAsState()
        val quietStartMinute by model.quietStartMinute.collectAsState()
        val quietEndMinute by model.quietEndMinute.collectAsState()
        Surface(shape = RoundedCornerShape(16.dp), color = cardColor, border = BorderStroke(1.dp, lineColor)) {
            SettingsQuietHoursContent(model, fg, subtle, quietHours, quietStartMinute, quietEndMinute, lineColor)
        }

        SettingsSectionHeader("Приложение", null, fg, subtle)
        val updateStatus by model.updateCheckStatus.collectAsState()
        Surface(shape = RoundedCornerShape(16.dp), color = cardColor, border = BorderStroke(1.dp, lineColor)) {
            // This lambda only sets the flag; the dialog appears on the recomposition that
            // follows.
            SettingsUpdateContent(subtle, lineColor, model, fg, updateStatus, { showPrivacyDialog = true }, isDark)
        }
    }
}
