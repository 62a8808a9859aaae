/*
 * Renders the app's privacy and update dialogs as Compose UI, plus a full-width choice button.
 * Every composable takes a `dark` flag and picks its panel, line and text colours from the shared
 * palette below. `PrivacyConsent` is a blocking gate: it can open `PrivacyPolicyDialog` on top of
 * itself and only calls `onContinue` after the checkbox is ticked. `UpdateDialog` reads the
 * installer flag from `RadarModel` and asks `AppUpdateInfo` for a store link. External links are
 * opened with a browsable VIEW intent.
 */
package ru.elviria.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/**
 * This palette is shared by all composables here, and each one picks the light or dark variant
 * itself.
 */
private val Ink = Color(0xFF12161B)
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
private val LineLight = Color(0x331A1F24)
private val LineDark = Color(0x33FFFFFF)
private val Gold = Color(0xFFC4A035)
private val MistLight = Color(0xFF5A6168)
private val MistDark = Color(0xFF9AA7B5)

/**
 * A full-width tappable panel. `accent` overrides the background, border and icon tint in both
 * themes, while `dark` only affects the colours of non-accent buttons and the title. When
 * `enabled` is false, the Surface ignores clicks.
 */
@Composable
private fun OnboardingChoiceButton(
    title: String,
    icon: ImageVector,
    accent: Boolean,
    dark: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val background = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val content = if (dark) Color(0xFFE8EDF2) else Ink
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = if (accent) Color(0x22C4A035) else background,
        border = BorderStroke(1.dp, if (accent) Gold else line),
        modifier = Modifier.fillMaxWidth()
    ) {
        // The row's own semantics are cleared, so its icon and title are not exposed as separate
        // accessibility nodes.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .clearAndSetSemantics {}
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (accent) Gold else Color(0xFF96B3E5),
                modifier = Modifier.size(22.dp)
            )
            Spacer(Modifier.width(12.dp))
            // `weight(1f)` gives the title all width left after the icon and spacer, so a long
            // title wraps inside the row instead of pushing the row wider.
            Text(
                title,
                style = MaterialTheme.typography.labelLarge,
                color = content,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Shows the policy text, loaded from the model, with a button that opens the published policy URL
 * in a browser.
 */
@Composable
private fun PrivacyPolicyDialog(model: RadarModel, dark: Boolean, onClose: () -> Unit) {
    val background = if (dark) DarkPanel else PaperPanel
    val muted = if (dark) MistDark else MistLight
    val content = if (dark) Color(0xFFE8EDF2) else Ink
    val context = LocalContext.current
    // Null means the text is not loaded yet, and the placeholder string is shown until then.
    val policyText = remember { mutableStateOf<String?>(null) }
    // The Unit key runs the load once each time the dialog enters composition. Recompositions
    // reuse the remembered result, but reopening the dialog loads the text again.
    LaunchedEffect(Unit) {
        policyText.value = model.loadPrivacyPolicyText()
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) {
                Text("ОК")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(RadarModel.PRIVACY_POLICY_URL)
                        ).addCategory(Intent.CATEGORY_BROWSABLE)
                    )
                }
            ) {
                Text("Открыть", color = muted)
            }
        },
        title = { Text("Политика конфиденциальности", color = content) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    policyText.value ?: "Загрузка...",
                    color = muted
                )
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = background
    )
}

/**
 * Offers an update, with the store link and wording chosen by how the app was installed.
 */
@Composable
private fun UpdateDialog(model: RadarModel, dark: Boolean, info: AppUpdateInfo, onClose: () -> Unit) {
    val background = if (dark) DarkPanel else PaperPanel
    val muted = if (dark) MistDark else MistLight
    val content = if (dark) Color(0xFFE8EDF2) else Ink
    val context = LocalContext.current
    // This Boolean from the model feeds both `storeUrlFor` and the choice between the two message
    // texts.
    val currentInstaller = model.installedFromRustore

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            info.storeUrlFor(currentInstaller)?.let { url ->
                TextButton(
                    onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addCategory(Intent.CATEGORY_BROWSABLE)
                            )
                        }
                        onClose()
                    }
                ) {
                    Text("Обновить")
                }
            } ?: TextButton(onClick = onClose) {
                Text("OK")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text("Позже", color = muted)
            }
        },
        title = { Text("Доступна новая версия", color = content) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    if (currentInstaller) {
                        "Установлена версия ${info.versionName} (${info.latestVersionCode}). Открыть страницу RuStore для обновления?"
                    } else {
                        "Установлена версия ${info.versionName} (${info.latestVersionCode}). Обновить через RuStore?"
                    },
                    color = muted
                )
                // The "what's new" block appears only when the text has a non-whitespace
                // character. Empty or blank notes show just the version line.
                if (info.whatsNew.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text("Что нового:", color = muted)
                    Text(info.whatsNew, color = muted)
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = background
    )
}

/**
 * A first-run consent dialog that cannot be dismissed. It continues only after the user ticks the
 * checkbox.
 */
@Composable
private fun PrivacyConsent(model: RadarModel, dark: Boolean, onContinue: () -> Unit) {
    val background = if (dark) DarkPanel else PaperPanel
    val muted = if (dark) MistDark else MistLight
    val content = if (dark) Color(0xFFE8EDF2) else Ink
    // `accepted` enables the confirm button. It is remembered only while this composable stays in
    // composition, so the tick resets if the caller removes the dialog.
    var accepted by remember { mutableStateOf(false) }
    var showPolicy by remember { mutableStateOf(false) }

    // The policy dialog is drawn over the consent dialog. Closing it returns here with `accepted`
    // unchanged.
    if (showPolicy) {
        PrivacyPolicyDialog(model, dark) {
            showPolicy = false
        }
    }

    // The dismiss request is empty and there is no dismiss button, so back presses and outside
    // taps do nothing. `onContinue` is the only way out.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = onContinue, enabled = accepted) {
                Text("ПРИНЯТЬ")
            }
        },
        dismissButton = null,
        title = {
            Text("Перед началом работы", color = content)
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Когда программа включена, она собирает информацию с вашего устройства и использует данные, чтобы присылать уведомления в автомобиле и показывать маркер ГотРадар в окне приложения. Ваши поездки и точки остальных пользователей сохраняются в облачной базе; поездки отображаются в истории.",
                    color = muted
                )
                Text("За обработку данных в разных формах отвечает ООО «Образец».", color = content)
                Text(
                    "Отправка поездки означает согласие на то, что ваши данные могут быть доступны другим пользователям ГотРадар.",
                    color = muted
                )
                // This button only sets the flag that shows the policy dialog above. It does not
                // change acceptance.
                TextButton(onClick = { showPolicy = true }) {
                    Text("Ознакомиться с политикой конфиденциальности")
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Ticking or unticking writes straight to `accepted`, which re-enables or
                    // disables the confirm button on the next recomposition.
                    Checkbox(
                        checked = accepted,
                        onCheckedChange = { accepted = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = Ink,
                            uncheckedColor = Ink
                        )
                    )
                    Text("Принимаю условия поставки и условия передачи данных", color = content)
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = background
    )
}
