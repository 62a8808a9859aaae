/*
 * Provides Compose settings widgets: a 24-hour time field, a section header with an optional
 * subtitle, and a FAQ list. Times travel as minutes since midnight; clockLabel turns them into
 * HH:MM text for the time field. The time field does not store a value of its own: it shows the
 * caller's minutes and reports a new value through onChange only when the user confirms the
 * dialog. The FAQ block remembers one expanded index, so opening one answer closes the one before
 * it.
 */
package ru.elviria.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Clamps to 0..1439 first, so any Int still yields a valid time: 75 gives "01:15", -5 gives
 * "00:00", and 1500 gives "23:59".
 */
fun clockLabel(minutes: Int): String {
    val safe = minutes.coerceIn(0, 24 * 60 - 1)
    return "%02d:%02d".format(safe / 60, safe % 60)
}

/** Выбор времени: поле с текущим значением и диалог с часами TimePicker. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuietClock(
    label: String,
    minutes: Int,
    valueColor: Color,
    subtle: Color,
    border: Color,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Local UI state: the dialog is composed only while this is true, and every close path resets
    // it to false.
    var open by remember { mutableStateOf(false) }
    // The same clamp as clockLabel keeps the picker's initial hour within 0..23 and its minute
    // within 0..59.
    val safeMinutes = minutes.coerceIn(0, 24 * 60 - 1)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = subtle, style = MaterialTheme.typography.labelMedium)
        // The whole bordered field is the tap target that opens the dialog.
        Surface(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, border)
        ) {
            Text(
                clockLabel(safeMinutes),
                modifier = Modifier.padding(12.dp),
                color = valueColor,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
    if (open) {
        // The state is remembered inside the if-block, so it is dropped when the dialog closes.
        // Each new opening therefore starts from the current minutes, and unconfirmed edits are
        // lost.
        val state = rememberTimePickerState(
            initialHour = safeMinutes / 60,
            initialMinute = safeMinutes % 60,
            is24Hour = true
        )
        // Confirming packs hour*60 + minute, so 07:30 becomes 450. Cancel and tapping outside only
        // close the dialog and never call onChange.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    onChange(state.hour * 60 + state.minute)
                    open = false
                }) {
                    Text("Готово")
                }
            },
            dismissButton = {
                TextButton(onClick = { open = false }) {
                    Text("Отмена", color = subtle)
                }
            },
            title = { Text(label) },
            text = { TimePicker(state = state) }
        )
    }
}

@Composable
private fun SettingsSectionHeader(title: String, subtitle: String?, titleColor: Color, subtleColor: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Text(title, color = titleColor, style = MaterialTheme.typography.titleSmall)
        // A null, empty or whitespace-only subtitle leaves out the second line entirely.
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = subtleColor, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Блок частых вопросов, в котором по нажатию разворачивается один ответ. */
@Composable
private fun SettingsHelpBlock(
    faq: List<HelpFaqItem>,
    blockColor: Color,
    borderColor: Color,
    titleColor: Color,
    subtleColor: Color
) {
    // Индекс развёрнутого ответа, -1 — все свёрнуты
    var expanded by remember { mutableIntStateOf(-1) }
    Surface(shape = RoundedCornerShape(16.dp), color = blockColor, border = BorderStroke(1.dp, borderColor)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping the question that is already open sets the index to -1, which collapses it.
            // Tapping any other question opens that one instead, so at most one answer is visible.
            faq.forEachIndexed { index, item ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded = if (expanded == index) -1 else index }
                ) {
                    Text(item.question, color = titleColor, style = MaterialTheme.typography.bodyMedium)
                    if (expanded == index) {
                        Text(item.answer, color = subtleColor, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
