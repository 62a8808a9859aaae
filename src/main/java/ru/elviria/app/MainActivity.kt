/*
 * Starts the app by asking for notification permission where needed, then showing the main Compose
 * screen; if that fails, it logs the error, saves a crash report in app storage and shows a
 * fallback screen.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import org.maplibre.android.geometry.LatLng
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.heightIn
import androidx.core.net.toUri
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.platform.LocalUriHandler
import java.time.Instant
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.mutableIntStateOf
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.core.graphics.toColorInt

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Notification permission is requested at runtime only from Android 13 (API 33), so older
        // versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 41)
            }
        }
        runCatching {
            setContent {
                ElviriaApp()
            }
        }.onFailure { e ->
            // логируем исключение целиком, не только message
            Log.e("MainActivity", "setContent failed: ${e.message}", e)
            // Wrapped on its own so a file error cannot stop the fallback screen from being set.
            runCatching {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                File(filesDir, "last_crash.txt").writeText("${System.currentTimeMillis()}\nversion=${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n$sw")
            }
            setContent { SafeModeScreen() }
        }
    }
}

// The app's screen: the radar screen with the model the activity provides.
@Composable
fun ElviriaApp() {
    RadarScreen()
}

// Fallback when the main screen could not be set: a plain message and the saved crash report.
@Composable
fun SafeModeScreen() {
    val context = LocalContext.current
    val report = remember { runCatching { File(context.filesDir, "last_crash.txt").readText() }.getOrDefault("") }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Не удалось запустить приложение", style = MaterialTheme.typography.titleLarge)
        Text("Перезапустите приложение. Отчёт об ошибке:", style = MaterialTheme.typography.bodyMedium)
        Text(report, style = MaterialTheme.typography.bodySmall)
    }
}

/*
 * Renders the source links attached to an event and formats event timestamps for display.
 * openTargetsFor merges an event's own links with those of same-titled events in the pulse list.
 * EventSourceActions shows the first merged link as a button, opening it directly or via a
 * dropdown when there are several, plus a button that copies that first URL. networkLabel picks
 * the caption for each link, and formatTime turns ISO offset timestamps into Russian relative or
 * dated text.
 */
private fun copyToClipboard(context: Context, label: String, text: String) {
    // Blank text changes neither the clipboard nor shows the confirmation toast.
    if (text.isBlank()) return
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
}

fun networkLabel(link: LinkItem): String {
    val network = link.network.lowercase(Locale.ROOT)
    val url = link.url.lowercase(Locale.ROOT)
    return when {
        "vk" in network || "vk.com" in url || "vk.ru" in url -> "ВК"
        "max" in network || "max.ru" in url -> "MAX"
        "telegram" in network || "tg" in network || "t.me" in url -> "Telegram"
        else -> link.label.ifBlank { "Источник" }
    }
}

// Links of the event plus those of other events with the same title, deduplicated by URL.
private fun openTargetsFor(event: EventItem, pulse: List<EventItem>): List<LinkItem> {
    // Titles are compared after trimming and lowercasing, so " Пожар " and "пожар" count as the
    // same event; the event itself is excluded by id.
    val title = event.title.trim().lowercase(Locale.ROOT)
    val related = pulse.asSequence()
        .filter { it.id != event.id && it.title.trim().lowercase(Locale.ROOT) == title }
        .flatMap { it.links.asSequence() }
    // The event's own links come first and distinctBy keeps the first occurrence, so the primary
    // link is the event's own first non-blank link whenever it has one.
    return (event.links.asSequence() + related)
        .filter { it.url.isNotBlank() }
        .distinctBy { it.url.trim().lowercase(Locale.ROOT) }
        .toList()
}

@Composable
internal fun EventSourceActions(
    item: EventItem,
    pulse: List<EventItem>,
    accent: Color,
    model: RadarModel,
) {
    val context = LocalContext.current
    // Recomputed only when the item id, its links or the pulse list change, not on every
    // recomposition.
    val links = remember(item.id, item.links, pulse) { openTargetsFor(item, pulse) }
    val primary = links.firstOrNull()
    // With no usable link the composable emits nothing, so no source row or copy button appears.
    if (primary == null) return
    // Keyed by item.id so a menu left open does not carry over when this slot shows a different
    // event.
    var expanded by remember(item.id) { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // With a single link the tap opens it straight away under the "source_open" tag; with
            // more links it only opens the dropdown.
            TextButton(
                onClick = {
                    if (links.size <= 1) {
                        openEventLink(context, model, item.id, primary.url, "source_open")
                    } else {
                        expanded = true
                    }
                },
                contentPadding = PaddingValues(0.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SourceGlyph(
                        primary.network,
                        primary.url,
                        primary.label,
                        Modifier.padding(end = 6.dp),
                    )
                    // The link's own label in Gold, or the network's name (EventSourceActionsRowContent.kt).
                    with(EventSourceActionsRowContent(primary)) { Content() }
                }
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                links.forEach { link ->
                    DropdownMenuItem(
                        text = { Text(networkLabel(link)) },
                        leadingIcon = {
                            SourceGlyph(link.network, link.url, link.label)
                        },
                        onClick = {
                            expanded = false
                            openEventLink(context, model, item.id, link.url, "source_open")
                        },
                    )
                }
            }
        }

        // Always copies the primary URL, even when the dropdown offers other links.
        IconButton(
            onClick = { copyToClipboard(context, "Источник", primary.url) },
            modifier = Modifier.size(32.dp),
        ) {
            Icon(
                Icons.Outlined.ContentCopy,
                contentDescription = "Копировать ссылку",
                tint = accent,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

fun formatTime(iso: String): String {
    if (iso.isBlank()) return ""
    return try {
        // The offset in the string is kept, and the instant is shifted to the device's time zone
        // before comparing dates, so "2024-03-01T23:30+00:00" may land on the next local day.
        val zdt = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        val today = LocalDate.now()
        val date = zdt.toLocalDate()
        val hm = zdt.format(DateTimeFormatter.ofPattern("HH:mm"))
        when {
            date == today -> "сегодня $hm"
            date == today.minusDays(1) -> "вчера $hm"
            // Within the current year the year is omitted, giving text like "5 мар., 14:05" from
            // the Russian abbreviated month.
            date.year == today.year -> zdt.format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru")))
            else -> zdt.format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale("ru")))
        }
    } catch (_: Exception) {
        // Text that does not parse as an offset date-time is shown unchanged instead of failing.
        iso
    }
}

/*
 * Renders a support screen in Compose with a header, a close button, a caption and four tappable
 * cards. SupportHubHome reads the dark-theme flag from the model and picks panel, border, text and
 * muted colors from the light or dark palette in MainActivityKt.kt. It then passes those colors
 * into every SupportHubRow. The chat and FAQ cards hand control back through caller callbacks,
 * while the mail and channel cards build platform intents and launch them through the current
 * Context.
 */

/*
 * Ink is the title and heading color in light theme; dark theme uses the inline literal chosen on
 * the text line below instead.
 */

@Composable
internal fun SupportHubHome(
    model: RadarModel,
    onBackClick: () -> Unit,
    onChatClick: () -> Unit,
    onFaqClick: () -> Unit,
) {
    // collectAsState subscribes to the darkTheme flow, so flipping the flag recomposes this screen
    // and re-picks every color chosen below.
    val dark = model.darkTheme.collectAsState().value
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val text = if (dark) Color(0xFFE8EDF2) else Ink
    val muted = if (dark) MistDark else MistLight
    // The context is captured during composition because LocalContext can only be read there; the
    // click lambdas below run later, outside composition, and use this captured reference.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Поддержка",
                modifier = Modifier.weight(1f),
                color = text,
                style = MaterialTheme.typography.titleLarge,
            )
            IconButton(onClick = onBackClick) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = muted,
                )
            }
        }
        Text(
            text = "Чат, ответы и каналы связи",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        SupportHubRow(
            title = "Написать в поддержку",
            subtitle = "Чат с командой приложения",
            containerColor = panel,
            borderColor = line,
            titleColor = text,
            subtitleColor = muted,
            onClick = onChatClick,
        )
        SupportHubRow(
            title = "Ответы на частые вопросы",
            subtitle = "Коротко о карте, уведомлениях и метках",
            containerColor = panel,
            borderColor = line,
            titleColor = text,
            subtitleColor = muted,
            onClick = onFaqClick,
        )
        SupportHubRow(
            title = "Написать на почту",
            subtitle = "support@help.example",
            containerColor = panel,
            borderColor = line,
            titleColor = text,
            subtitleColor = muted,
        ) {
            // ACTION_SENDTO with a mailto URI limits the handlers to apps that accept mail
            // addresses; the subject travels as an extra.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:support@help.example")
                putExtra(Intent.EXTRA_SUBJECT, "Городской пульс — поддержка")
            }
            // runCatching absorbs the exception startActivity throws when no installed app can
            // handle the intent, so the tap does nothing instead of crashing the screen.
            runCatching { context.startActivity(intent) }
        }
        SupportHubRow(
            title = "Канал в Telegram",
            subtitle = "@example_channel",
            containerColor = panel,
            borderColor = line,
            titleColor = text,
            subtitleColor = muted,
        ) {
            // This uses the same guard for the view intent, so if nothing can open the link the
            // tap is silently ignored.
            runCatching {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://t.me/example_channel"),
                    ),
                )
            }
        }
    }
}

/**
 * This card is stateless: all colors come from the caller, so it holds no theme logic and renders
 * the same in either palette.
 */
@Composable
private fun SupportHubRow(
    title: String,
    subtitle: String,
    containerColor: Color,
    borderColor: Color,
    titleColor: Color,
    subtitleColor: Color,
    onClick: () -> Unit,
) {
    // Passing onClick to Surface makes the whole rounded card the touch target; with zero shadow
    // elevation the 1dp border is the only thing separating it from the background.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = containerColor,
        border = BorderStroke(1.dp, borderColor),
        shadowElevation = 0.dp,
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = titleColor, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = subtitleColor, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/*
 * Renders the app's privacy and update dialogs as Compose UI, plus a full-width choice button.
 * Every composable takes a `dark` flag and picks its panel, line and text colours from the shared
 * palette below. `PrivacyConsent` is a blocking gate: it can open `PrivacyPolicyDialog` on top of
 * itself and only calls `onContinue` after the checkbox is ticked. `UpdateDialog` reads the
 * installer flag from `RadarModel` and asks `AppUpdateInfo` for a store link. External links are
 * opened with a browsable VIEW intent.
 */

/*
 * This palette is shared by all composables here, and each one picks the light or dark variant
 * itself.
 */

/**
 * A full-width tappable panel. `accent` overrides the background, border and icon tint in both
 * themes, while `dark` only affects the colours of non-accent buttons and the title. When
 * `enabled` is false, the Surface ignores clicks.
 */
@Composable
internal fun OnboardingChoiceButton(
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
        // The title is set as its description, so the button still reads as its title.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .clearAndSetSemantics { contentDescription = title }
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
internal fun PrivacyPolicyDialog(model: RadarModel, dark: Boolean, onClose: () -> Unit) {
    val background = if (dark) DarkPanel else PaperPanel
    val muted = if (dark) MistDark else MistLight
    val content = if (dark) Color(0xFFE8EDF2) else Ink
    val context = LocalContext.current
    // Null means the text is not loaded yet, and the placeholder string is shown until then.
    val policyText = remember { mutableStateOf<String?>(null) }
    // The Unit key runs the load once each time the dialog enters composition. Recompositions
    // reuse the remembered result, but reopening the dialog loads the text again.
    LaunchedEffect(Unit) {
        policyText.value = model.loadPrivacyText()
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
internal fun UpdateDialog(model: RadarModel, dark: Boolean, info: AppUpdateInfo, onClose: () -> Unit) {
    val background = if (dark) DarkPanel else PaperPanel
    val muted = if (dark) MistDark else MistLight
    val content = if (dark) Color(0xFFE8EDF2) else Ink
    val context = LocalContext.current
    // This Boolean from the model feeds both `storeUrlFor` and the choice between the two message
    // texts.
    val installedFromRustore = model.installedFromRustore

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            info.storeUrlFor(installedFromRustore)?.let { url ->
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
                    if (installedFromRustore) {
                        "Установлена версия ${BuildConfig.VERSION_NAME}, доступна ${info.versionName} (${info.versionCode}). Открыть страницу RuStore для обновления?"
                    } else {
                        "Установлена версия ${BuildConfig.VERSION_NAME}, доступна ${info.versionName} (${info.versionCode}). Обновить через RuStore?"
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
internal fun PrivacyConsent(model: RadarModel, dark: Boolean, onContinue: () -> Unit) {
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

/*
 * Draws a themed bottom navigation bar. RadarBottomBar takes its panel, hairline and muted-text
 * colours from the dark flag, then wraps a rounded, bordered Surface around RadarBottomBarContent,
 * passing the selected index and callback straight through. BottomNavItem draws one entry, an icon
 * above a label, whose tint and chip styling follow from two flags: selected and prominent. Each
 * light colour value has a dark counterpart, and one flag chooses between them.
 */

/*
 * Colour literals are ARGB, so the leading 0x33 makes this hairline mostly transparent over either
 * panel.
 */
/*
 * The 0xF2 alpha makes the panel nearly opaque.
 */

@Composable
fun RadarBottomBar(
    selected: Int,
    onSelected: (Int) -> Unit,
    dark: Boolean,
) {
    // All three colours switch on the same flag, so a dark panel never gets light-theme lines or
    // text.
    val panel = if (dark) DarkPanel else PaperPanel
    val hairline = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    // The navigation-bar insets are applied before the inner padding, so the panel sits above the
    // system navigation bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = panel,
            border = BorderStroke(1.dp, hairline),
        ) {
            // No selection state is held here: the caller owns selected and must update it from
            // onSelected, or the highlight will not move.
            RadarBottomBarContent(selected = selected, mist = mist, onSelect = onSelected)()
        }
    }
}

@Composable
internal fun BottomNavItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    mist: Color,
    onClick: () -> Unit,
    prominent: Boolean,
    modifier: Modifier = Modifier,
) {
    // Selected takes priority over prominent. A selected prominent item is full Gold, an
    // unselected prominent one is Gold at 72% alpha, and all others use mist.
    val tint = when {
        selected -> Gold
        prominent -> Gold.copy(alpha = 0.72f)
        else -> mist
    }
    // clip comes before clickable, so the click ripple stays inside the rounded shape.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Prominent items get a larger chip (60×34 dp instead of 44×30 dp) and a larger icon.
        Box(
            modifier = Modifier
                .size(width = if (prominent) 60.dp else 44.dp, height = if (prominent) 34.dp else 30.dp)
                .clip(RoundedCornerShape(if (prominent) 12.dp else 10.dp))
                .background(
                    when {
                        // These fills reuse Gold's RGB with alphas 0x88, 0x44 and 0x33, so a
                        // selected prominent chip has the strongest fill and an unselected
                        // ordinary item has none.
                        selected && prominent -> Color(0x88C4A035)
                        prominent -> Color(0x44C4A035)
                        selected -> Color(0x33C4A035)
                        else -> Color.Transparent
                    },
                )
                .let {
                    // Only prominent items get an outline: full Gold when selected, half alpha
                    // otherwise. Its 12 dp radius matches the clip.
                    if (prominent) {
                        it.border(
                            1.5.dp,
                            if (selected) Gold else Gold.copy(alpha = 0.5f),
                            RoundedCornerShape(12.dp),
                        )
                    } else it
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(if (prominent) 24.dp else 20.dp),
                tint = tint,
            )
        }
        // maxLines 1 with an ellipsis keeps long labels from wrapping and changing the bar's
        // height.
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = tint,
            fontWeight = if (prominent || selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/*
 * Holds the map screen's tap and selection handlers plus three dialogs for hazard history and
 * house news. The handlers receive the screen's MutableState holders and a RadarModel. They write
 * UI state such as the building tap, open panels, the district picker and the pending point, then
 * forward selections or lookups to the model. The dialogs keep no state apart from a local expand
 * flag and report choices through callbacks. Each composable picks light or dark colours from its
 * dark flag using the shared palette in MainActivityKt.kt.
 */

// Tap on a district: a single event is selected directly, several are offered as a list.
internal fun openDistrictEvents(
    events: List<EventItem>,
    model: RadarModel,
    districts: State<String>,
    buildingTap: MutableState<BuildingTap?>,
    panelOpen: MutableState<Boolean>,
    districtEvents: MutableState<Pair<String, List<EventItem>>?>,
    districtId: Int,
) {
    // When no event matches the district the function returns here, so an empty district leaves
    // the building tap and all open panels untouched.
    val matching = eventsForDistrict(events, districtId)
    if (matching.isEmpty()) return
    // The name falls back in three steps: a non-blank districtName on the first match, then the
    // districtOptions entry for the current city whose first value equals the id as a string, then
    // the generic "Район". For example, id 7 with blank event names uses the option ("7", name) if
    // it exists.
    val districtName = matching.firstOrNull()?.districtName?.takeIf { !it.isBlank() }
        ?: districtOptions(districts.value).firstOrNull { it.first == districtId.toString() }?.second
        ?: "Район"
    // The building tap is cleared on both branches, so a district result never shows alongside a
    // previously tapped building.
    buildingTap.value = null
    // One match is selected directly and the panel is closed. Two or more matches are stored with
    // the district name in districtEvents for the list, and the panel is left as it was.
    if (matching.size == 1) {
        model.select(matching.first())
        panelOpen.value = false
    } else {
        districtEvents.value = districtName to matching
    }
}

// Tap on the map: either sets the nearby point or opens the tapped building.
internal fun handleMapTap(
    model: RadarModel,
    pickingNearby: MutableState<Boolean>,
    buildingTap: MutableState<BuildingTap?>,
    lon: Double,
    lat: Double,
    label: String?,
) {
    // Picking mode is one-shot: it is switched off before the point is set, so the following tap
    // opens a building again.
    if (pickingNearby.value) {
        pickingNearby.value = false
        // The point is stored at once with the placeholder "На карте", and resolveNearbyLabel is
        // then called for the same coordinates.
        model.setNearbyPoint(lon, lat, "На карте")
        model.resolveNearbyLabel(lon, lat)
    } else {
        // The label from the map may be null. lookupAddress is started for the same coordinates
        // right after the tap is recorded.
        buildingTap.value = BuildingTap(lon, lat, label)
        model.lookupAddress(lon, lat)
    }
}

/**
 * Passes longitude before latitude, which is the order addPlace takes. pendingPoint is cleared
 * only after addPlace returns.
 */
internal fun savePlace(
    model: RadarModel,
    point: LatLng,
    pendingPoint: MutableState<LatLng?>,
    label: String,
    kind: Int,
    color: String,
) {
    model.addPlace(label, point.longitude, point.latitude, kind, color)
    pendingPoint.value = null
}

/**
 * Closes the list before selecting, so the selection is not shown under an open list.
 */
internal fun selectFromList(model: RadarModel, listOpen: MutableState<Boolean>, event: EventItem) {
    listOpen.value = false
    model.select(event)
}

/**
 * Ends in the same state as the single-match branch of openDistrictEvents: the picker is cleared,
 * the event is selected and the panel is closed.
 */
internal fun selectDistrictEvent(
    model: RadarModel,
    districtEvents: MutableState<Pair<String, List<EventItem>>?>,
    panelOpen: MutableState<Boolean>,
    event: EventItem,
) {
    districtEvents.value = null
    model.select(event)
    panelOpen.value = false
}

/**
 * Shows only alerts whose kind is "drone" or "missile"; other kinds are dropped. If only other
 * kinds arrive, the empty-state message is shown. Active alerts are listed first. Closed ones
 * appear only after the user asks for them, and that choice lives in showClosed for as long as the
 * dialog stays composed.
 */
@Composable
internal fun HazardHistoryDialog(districtLabel: String, alerts: List<HazardAlertItem>, dark: Boolean, onDismiss: () -> Unit) {
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val text = if (dark) Color(0xFFE8EDF2) else Ink
    val context = LocalContext.current
    val relevant = alerts.filter { it.kind == "drone" || it.kind == "missile" }
    val active = relevant.filter { it.active }
    val closed = relevant.filter { !it.active }
    var showClosed by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = panel,
        shape = RoundedCornerShape(20.dp),
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("История опасности", color = text, fontWeight = FontWeight.Black, fontSize = 21.sp)
                Text(districtLabel, color = mist, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        text = {
            if (relevant.isEmpty()) {
                Text("Опасности по городу или вашему району не было.", color = mist, fontSize = 15.sp, lineHeight = 21.sp)
            } else {
                // The list height is fixed at 520dp whatever the number of alerts.
                LazyColumn(
                    modifier = Modifier.height(520.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    if (active.isNotEmpty()) {
                        item { Text("Сейчас актуально", color = Alert, fontWeight = FontWeight.Black, fontSize = 12.sp) }
                        items(active) { HazardAlertHistoryCard(it, districtLabel, dark, context) }
                    }
                    if (closed.isNotEmpty()) {
                        item { Text("Недавно", color = mist, fontWeight = FontWeight.Black, fontSize = 12.sp) }
                        // Once expanded, closed alerts cannot be collapsed again, because nothing
                        // sets showClosed back to false.
                        if (showClosed) {
                            items(closed) { HazardAlertHistoryCard(it, districtLabel, dark, context) }
                        } else {
                            item {
                                Button(onClick = { showClosed = true }, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, line)) {
                                    Text("Показать ещё", fontWeight = FontWeight.Black)
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Закрыть", fontWeight = FontWeight.Black) } }
    )
}

/**
 * Renders one alert with a share button. Background strength encodes state: an active city-wide
 * alert gets tint alpha 33, an active district alert gets 22, and an inactive alert is
 * transparent. The border uses Alert only while the alert is active.
 */
@Composable
fun HazardAlertHistoryCard(alert: HazardAlertItem, districtLabel: String, dark: Boolean, context: Context) {
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val text = if (dark) Color(0xFFE8EDF2) else Ink
    // This title is used only when the alert's own label is blank. An unknown kind falls back to
    // the generic "Режим опасности".
    val title = when (alert.kind) {
        "missile" -> "Ракетная опасность"
        "drone" -> "Беспилотная опасность"
        else -> "Режим опасности"
    }
    // Only the exact scope "city" counts as city-wide. Any other scope is described as the user's
    // district.
    val city = alert.scope == "city"
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = when {
            alert.active && city -> Color(0x33C45C45)
            alert.active -> Color(0x22C45C45)
            else -> Color.Transparent
        },
        border = BorderStroke(1.dp, if (alert.active) Alert else line),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(11.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // City-wide labels use the same light red in both themes instead of the theme text
                // colour.
                Text(alert.title.ifBlank { title }, color = if (city) Color(0xFFFFB3AD) else text, fontWeight = FontWeight.Black, fontSize = 15.sp)
                // For an active alert, the end time is replaced by "идёт сейчас", so only closed
                // alerts show an end time.
                Text("${formatTime(alert.startedAt)} - ${if (alert.active) "идёт сейчас" else formatTime(alert.endedAt)}", color = mist, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                if (city) Text("Тревога по городу · данные не по вашему району", color = mist, fontSize = 12.sp, lineHeight = 16.sp)
                else Text("Тревога по вашему району · $districtLabel", color = mist, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Sends the text from hazardAlertShareText as a plain-text ACTION_SEND wrapped in a
            // chooser, so the user picks the target app on every share.
            Box(
                modifier = Modifier.size(34.dp).clip(CircleShape).border(1.dp, mist, CircleShape).background(Color.Transparent).clickable {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, hazardAlertShareText(alert, districtLabel))
                    }
                    context.startActivity(Intent.createChooser(intent, "Поделиться опасностью"))
                },
                contentAlignment = Alignment.Center,
            ) { Text("↗", color = mist, fontWeight = FontWeight.Black, fontSize = 14.sp) }
        }
    }
}

/**
 * Lists events as tappable cards. With an empty list the column renders with no cards and no
 * message. Tapping a card only calls onSelect, so the caller decides whether the dialog closes.
 */
@Composable
fun HouseNewsHistoryDialog(
    districtLabel: String,
    events: List<EventItem>,
    dark: Boolean,
    onSelect: (EventItem) -> Unit,
    onDismiss: () -> Unit,
    title: String = "Новости по этому дому"
) {
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val text = if (dark) Color(0xFFE8EDF2) else Ink
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(20.dp),
        containerColor = panel,
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = text, fontWeight = FontWeight.Black, fontSize = 21.sp)
                Text(districtLabel, color = mist, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        text = {
            val accent = if (dark) Color(0xFF8FD3A6) else Color(0xFF2C7649)
            LazyColumn(modifier = Modifier.height(520.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each card is clipped to its rounded shape before clickable, so the press ripple
                // follows the corners. The title is cut at two lines and the body at three, each
                // ending with an ellipsis.
                items(events) { event ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onSelect(event) },
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, line),
                        color = Color.Transparent,
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(event.category, color = accent, fontWeight = FontWeight.Black, fontSize = 11.sp)
                            Text(event.title, color = text, fontWeight = FontWeight.Black, fontSize = 16.sp, lineHeight = 21.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(event.summary, color = mist, fontSize = 14.sp, lineHeight = 19.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                            // The date goes through formatTime before it is shown.
                            Text(formatTime(event.happenedAt), color = mist, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("Открыть публикацию →", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Закрыть", fontWeight = FontWeight.Black) } }
    )
}

/*
 * Compose building blocks for a themed panel look: two alert dialogs (weather alerts and a city's
 * sources) and two pill-shaped selectors (a filter pill and a route chip). Each composable takes a
 * `dark` flag and picks from paired light/dark colours in the file-level palette, so the caller
 * decides the theme once and passes it down. The dialogs only render the lists they are given and
 * report taps and dismissal through callbacks. The one action taken directly is in the city
 * dialog, which opens a source link by starting an activity.
 */

/*
 * Shared palette in ARGB hex, where the leading byte is alpha: the panel colours are nearly opaque
 * and the line colours are faint translucent strokes, so borders blend with whatever sits behind
 * them.
 */

/**
 * Shows a scrollable list of event cards. Tapping a card only calls onEventClick; the dialog stays
 * open until the caller hides it in response to onEventClick or onDismiss.
 */
@Composable
internal fun WeatherAlertsDialog(
    title: String,
    info: WeatherInfo?,
    events: List<EventItem>,
    dark: Boolean,
    onEventClick: (EventItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each themed value is chosen once per composition from the light/dark pair; dark-mode body
    // text is a literal light grey rather than a palette entry.
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val inkText = if (dark) Color(0xFFE8EDF2) else Ink
    // Both the confirm button and an outside tap route to onDismiss. The body column is capped at
    // 380dp and made scrollable, so a long event list scrolls inside the dialog instead of growing
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text(title, color = inkText) },
        shape = RoundedCornerShape(20.dp),
        containerColor = panel,
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The server's weather alerts (info.alerts) come first, each with its age.
                info?.alerts?.forEach { Text(if (it.age.isBlank()) it.text else "${it.text} · ${it.age}", color = inkText, fontWeight = FontWeight.SemiBold) }
                // An empty list shows a placeholder line, so the dialog never opens with a blank
                // body.
                if (events.isEmpty()) {
                    Text(
                        "Предупреждения от человечков появятся позже.",
                        color = mist,
                        fontSize = 12.sp,
                    )
                } else {
                    // Card tint comes from an exact, case-sensitive string match on severity:
                    // "CRITICAL" and "WARNING" get dark tints, and anything else, such as
                    // "critical" or "INFO", stays transparent with only the border showing.
                    events.forEach { event ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .clickable { onEventClick(event) },
                            color = when (event.severity) {
                                "CRITICAL" -> Color(0xFF2B140E)
                                "WARNING" -> Color(0xFF282010)
                                else -> Color.Transparent
                            },
                            border = BorderStroke(1.dp, line),
                        ) {
                            Column(
                                modifier = Modifier.padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(event.title, color = inkText, fontWeight = FontWeight.SemiBold)
                                // A description that is empty or only whitespace is left out
                                // entirely, so the card shows just its title.
                                if (event.summary.isNotBlank()) {
                                    Text(event.summary, color = mist, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Lists a city's sources, each in a bordered row with its name, one-line status and a link that
 * opens the source URL.
 */
@Composable
internal fun CityInfoDialog(
    name: String,
    subtitle: String,
    sources: List<CitySourceItem>,
    dark: Boolean,
    onDismiss: () -> Unit,
) {
    val panel = if (dark) DarkPanel else PaperPanel
    val line = if (dark) LineDark else LineLight
    val mist = if (dark) MistDark else MistLight
    val inkText = if (dark) Color(0xFFE8EDF2) else Ink
    // The context is read here during composition because the clickable lambda below is not
    // composable and cannot read LocalContext itself.
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Column { Text(name, color = inkText); Text(subtitle, color = mist, fontSize = 11.sp) } },
        shape = RoundedCornerShape(20.dp),
        containerColor = panel,
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Источники этого города:", color = mist, fontSize = 11.sp)
                // With no sources the dialog still shows the heading and a placeholder line
                // instead of an empty list.
                if (sources.isEmpty()) {
                    Text("Для этого региона источников пока нет.", color = mist, fontSize = 12.sp)
                } else {
                    sources.forEach { source ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp)),
                            color = Color.Transparent,
                            border = BorderStroke(1.dp, line),
                        ) {
                            Row(
                                modifier = Modifier.padding(10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Giving the text column weight 1 lets it take the remaining
                                // width, so the link label keeps its space on the right. Status is
                                // cut to one line so long statuses do not stretch the row.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(source.label, color = inkText, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                                    Text(source.kind, color = mist, fontSize = 11.sp, maxLines = 1)
                                }
                                Text(
                                    "Перейти",
                                    color = Gold,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.clickable {
                                        // Hands the URL to whichever app handles a view action for
                                        // it; the dialog itself does not close.
                                        ctx.startActivity(
                                            Intent(Intent.ACTION_VIEW, source.url.toUri()),
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * A 999dp corner radius is larger than half of any realistic height, so the surface is drawn as a
 * full stadium pill.
 */
@Composable
internal fun FilterPill(label: String, selected: Boolean, dark: Boolean, onClick: () -> Unit) {
    val panel = if (dark) DarkPanel else PaperPanel
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(999.dp),
        color = if (selected) Gold else panel,
        border = BorderStroke(
            1.dp,
            when {
                // Selection is checked before theme, so a selected pill gets a gold border in both
                // themes. Its label also switches to dark ink to stay readable on the gold fill.
                selected -> Gold
                dark -> LineDark
                else -> LineLight
            },
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = if (selected) Ink else if (dark) MistDark else MistLight, fontSize = 12.sp)
        }
    }
}

/**
 * A route chip: a coloured dot plus label, where the dot and selected border use the route's own
 * colour.
 */
@Composable
internal fun BusChip(
    label: String,
    colorHex: String,
    selected: Boolean,
    dark: Boolean,
    onClick: () -> Unit,
) {
    val inkText = if (dark) Color(0xFFE8EDF2) else Ink
    val softText = if (dark) MistDark else MistLight
    val panel = if (dark) DarkPanel else PaperPanel
    // Fall back to the accent colour when the route colour is not a valid colour string
    val dotColor = try {
        // For example "#1E88E5" parses to that blue, while "1E88E5" without the hash throws and
        // the chip falls back to gold. The parse runs again on every recomposition.
        Color(android.graphics.Color.parseColor(colorHex))
    } catch (_: IllegalArgumentException) {
        Gold
    }
    // Unselected chips are transparent with a faint theme border. Selecting one adds the panel
    // fill and swaps the border to the route colour.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(999.dp),
        color = if (selected) panel else Color.Transparent,
        border = BorderStroke(
            1.dp,
            when {
                selected -> dotColor
                dark -> LineDark
                else -> LineLight
            },
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // drawCircle with no radius uses half the smaller side, centred, so this draws a 10dp
            // dot filling the canvas.
            Canvas(modifier = Modifier.size(10.dp)) {
                drawCircle(color = dotColor)
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Label weight stays semi-bold either way; only its colour tells selected from
            // unselected.
            Text(
                label,
                color = if (selected) inkText else softText,
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.sp,
            )
        }
    }
}

/*
 * Renders small Compose pieces of the app's screens: a links block, a list scrollbar, an expiry
 * label and an event card. Each takes a dark flag and picks colors from the shared palette in
 * MainActivityKt.kt. The scrollbar turns the list's layout info into a thumb size and offset, both
 * fractions from 0 to 1, and passes them to its drawing content. The label turns an ISO-8601
 * timestamp into a rough time left.
 */

/*
 * Shared colors; the light and dark variants are chosen by each composable from its dark flag.
 */

@Composable
fun AboutLinks(dark: Boolean) {
    val muted = if (dark) MistDark else MistLight
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "О проекте",
            color = muted,
            style = MaterialTheme.typography.labelLarge,
        )
        // Keyed on uriHandler and context, so the lambda is rebuilt only when one of them changes.
        // It tries the Compose URI handler first, falls back to a plain ACTION_VIEW intent, and
        // drops a second failure so a tap never crashes.
        val openSite = remember(uriHandler, context) {
            {
                val url = "https://projecthome.example"
                runCatching { uriHandler.openUri(url) }
                    .onFailure {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                // Makes the lambda return Unit rather than a Result, so it fits clickable's
                // onClick type.
                Unit
            }
        }
        Text(
            "Сайт · projecthome.example",
            color = Gold,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.clickable(onClick = openSite),
        )
        // Same two-step opening as the site link above.
        val openTelegram = remember(uriHandler, context) {
            {
                val url = "https://t.me/projecthome"
                runCatching { uriHandler.openUri(url) }
                    .onFailure {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                Unit
            }
        }
        Text(
            "Telegram · @projecthome",
            color = Gold,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.clickable(onClick = openTelegram),
        )
    }
}

/**
 * Полоска прокрутки списка: размер и положение ползунка оцениваются по средней высоте
 * видимых элементов; не показывается, если содержимое почти умещается в окно.
 */
@Composable
internal fun PulseScrollBar(
    state: LazyListState,
    rail: Color,
    muted: Color,
    modifier: Modifier = Modifier,
) {
    // derivedStateOf reads layoutInfo on every scroll but triggers recomposition only when the
    // computed pair changes; null means no bar.
    val geometry by remember(state) {
        derivedStateOf {
            val layout = state.layoutInfo
            val visible = layout.visibleItemsInfo
            // With no visible items, or one item in total, there is nothing to scroll.
            if (visible.isEmpty() || layout.totalItemsCount <= 1) return@derivedStateOf null
            val viewportPx = (layout.viewportEndOffset - layout.viewportStartOffset)
                .toFloat()
                .coerceAtLeast(1f)
            val averageItemPx = visible
                .map { it.size }
                .average()
                .toFloat()
                .coerceAtLeast(1f)
            val totalContentPx = averageItemPx * layout.totalItemsCount
            // 5% slack: the bar stays hidden when the estimated content is only slightly taller
            // than the viewport.
            if (totalContentPx <= viewportPx * 1.05f) return@derivedStateOf null

            val first = visible.first()
            // Example: average 200px, viewport 1000px, 50 items gives 10000px total; first visible
            // index 10 with offset -50 gives 2050px scrolled, max 9000px, so rawTop is about 0.23.
            val scrolledPx = (first.index * averageItemPx - first.offset).coerceAtLeast(0f)
            val maxScrolledPx = (totalContentPx - viewportPx).coerceAtLeast(1f)
            // The thumb is never shorter than 12% of the track; in the example 0.1 becomes 0.12.
            val sizeFraction = (viewportPx / totalContentPx).coerceIn(0.12f, 1f)
            val rawTop = (scrolledPx / maxScrolledPx).coerceIn(0f, 1f)
            // Scaling by the free track length keeps the thumb's end inside the track: 0.23 × 0.88
            // ≈ 0.2.
            val topFraction = rawTop * (1f - sizeFraction)
            sizeFraction to topFraction
        }
    }
    // Returning early draws nothing while the geometry is null.
    val bar = geometry ?: return

    BoxWithConstraints(modifier.width(10.dp)) {
        pulseScrollBarContent(
            rail = rail,
            sizeFraction = bar.first,
            topFraction = bar.second,
            muted = muted,
        )
    }
}

/** Оставшееся до expiresAt время; пустая строка, если дата пуста или не разбирается. */
internal fun expiresLabel(expiresAt: String): String {
    if (expiresAt.isBlank()) return ""
    return try {
        // Needs an offset date-time such as 2024-01-01T10:00:00+03:00; any parse error falls into
        // the catch and gives an empty label.
        val expires = OffsetDateTime.parse(expiresAt).toInstant().epochSecond
        val diff = expires - Instant.now().epochSecond
        // Integer division truncates: 7200s gives 2 hours, 90000s gives 1 day.
        when {
            diff <= 0L -> "истекло"
            diff < 3600L -> "ещё <1 ч"
            diff < 86_400L -> "ещё ${diff / 3600} ч"
            else -> "ещё ${diff / 86_400} дн"
        }
    } catch (e: Exception) {
        ""
    }
}

@Composable
fun EventRow(item: EventItem, model: RadarModel, fresh: Boolean, dark: Boolean, onClick: () -> Unit) {
    val muted = if (dark) MistDark else MistLight
    val primary = if (dark) Color(0xFFE8EDF2) else Ink
    val radius = RoundedCornerShape(14.dp)
    val container = Color(if (dark) 0xFF1C242D else 0xFFF7F3EA)
    val border = BorderStroke(1.dp, if (dark) LineDark else LineLight)
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = radius,
        color = container,
        border = border,
    ) {
        // The Surface above already makes the whole card respond to onClick; the content gets the
        // resolved muted and primary colors.
        EventRowContent(
            event = item,
            model = model,
            fresh = fresh,
            dark = dark,
            mist = muted,
            ink = primary,
            onClick = onClick,
        ).Content()
    }
}

/*
 * Provides Compose settings widgets: a 24-hour time field, a section header with an optional
 * subtitle, and a FAQ list. Times travel as minutes since midnight; clockLabel turns them into
 * HH:MM text for the time field. The time field does not store a value of its own: it shows the
 * caller's minutes and reports a new value through onChange only when the user confirms the
 * dialog. The FAQ block remembers one expanded index, so opening one answer closes the one before
 * it.
 */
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
internal fun QuietClock(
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
internal fun SettingsSectionHeader(title: String, subtitle: String?, titleColor: Color, subtleColor: Color) {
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
internal fun SettingsHelpBlock(
    faq: List<HelpFaqItem>,
    blockColor: Color,
    borderColor: Color,
    titleColor: Color,
    subtleColor: Color
) {
    // Индекс развёрнутого ответа, -1 — все свёрнуты
    val expanded = remember { mutableIntStateOf(-1) }
    Surface(shape = RoundedCornerShape(16.dp), color = blockColor, border = BorderStroke(1.dp, borderColor)) {
        // Tapping the question that is already open sets the index to -1, which collapses it.
        // Tapping any other question opens that one instead, so at most one answer is visible.
        SettingsHelpBlockLambda(faq, expanded, titleColor, subtleColor)()
    }
}

/*
 * Renders parts of a profile dialog and a remote news photo in Jetpack Compose, and wraps Compose
 * state holders in small read, write and select helpers for a tab-like control. ProfileDialog
 * collects several model flows as state and hands them, together with an editable name draft, to
 * separate builders for the dialog's buttons, title and body. RemoteImage keeps per-URL bitmap,
 * loading and failure flags, starts loading in an effect, and draws whichever of photo, spinner or
 * failure icon its flags select. The colour constants at the end are shared by both composables.
 */
/**
 * Each accessor here only reads or writes the holder it is given, so every caller must pass the
 * same holder that the UI observes, or the change stays invisible.
 */
private fun pulseTabSelected(state: MutableIntState): Int = state.intValue

private fun pulseTabPage(state: MutableIntState): Int = state.intValue

private fun pulseTabOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPulseTabOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pulseTabCount(state: MutableIntState): Int = state.intValue

private fun pulseTabTitle(state: MutableState<String>): String = state.value

private fun pulseTabExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setPulseTabExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pulseTabVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPulseTabVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pulseTabSubtitle(state: MutableState<String>): String = state.value

private fun pulseTabLabel(state: MutableState<String>): String = state.value

private fun pulseTabHint(state: MutableState<String>): String = state.value

private fun pulseTabNote(state: MutableState<String>): String = state.value

private fun pulseTabUiColumn(state: MutableIntState): Int = state.intValue

private fun pulseTabUiRow(state: MutableIntState): Int = state.intValue

/**
 * Takes the index first and the holder second, the reverse of the setter it forwards to.
 */
private fun selectPulseTab(i: Int, state: MutableIntState) {
    setPulseTabIntA(state, i)
}

private fun selectPulseTabPage(i: Int, state: MutableIntState) {
    setPulseTabIntB(state, i)
}

// Choosing index 1 also fires the callback.
private fun selectPulseTabCount(i: Int, onFirst: () -> Unit, state: MutableIntState) {
    setPulseTabIntC(state, i)
    // The match is exact, so only index 1 triggers onFirst, and choosing 1 again runs it again.
    if (i == 1) {
        onFirst()
    }
}

@Composable
internal fun ProfileDialog(
    model: RadarModel,
    onClose: () -> Unit,
) {
    // collectAsState recomposes the dialog whenever any of these flows emits, so every value below
    // is always the latest one.
    val darkTheme by model.darkTheme.collectAsState()
    val profileName by model.profileName.collectAsState()
    val cityName by model.cityName.collectAsState()
    val places by model.places.collectAsState()
    val notifyRoads by model.notifyRoads.collectAsState()
    val notifyRoutes by model.notifyRoutes.collectAsState()

    // Keyed on profileName, so a new saved name replaces any unsaved edits. A name that is blank
    // or whitespace only, such as "  ", starts the draft as "" rather than the spaces.
    val draft = remember(profileName) { mutableStateOf(if (profileName.isBlank()) "" else profileName) }
    // The dialog body text uses the lighter grey in the dark theme and the darker grey in the
    // light theme.
    val textColor = if (darkTheme) MistDark else MistLight

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { profileDialogConfirm(model, draft, onClose) },
        dismissButton = { profileDialogDismiss(onClose) },
        title = { profileDialogTitle() },
        text = {
            profileDialogText(
                draft,
                textColor,
                model,
                cityName,
                places,
                notifyRoads,
                notifyRoutes,
            )
        },
    )
}

private fun profileDraftText(draft: MutableState<String>): String = draft.value

@Composable
internal fun RemoteImage(
    model: RadarModel,
    url: String,
    modifier: Modifier = Modifier,
) {
    // All three holders are keyed on url, so a new address starts again from no bitmap, loading
    // true and not failed instead of showing the old photo.
    val bitmap = remember(url) { mutableStateOf<Bitmap?>(null) }
    val loading = remember(url) { mutableStateOf(true) }
    val failed = remember(url) { mutableStateOf(false) }
    // The effect is keyed on the same url, so Compose cancels a load still running for the old
    // address and starts one for the new address.
    LaunchedEffect(url) {
        remoteImageLoad(model, url, loading, failed, bitmap)
    }
    val loaded = bitmap.value
    // Branch order sets priority: a loaded bitmap is shown even if the flags still say loading or
    // failed. When none of the three holds, nothing is drawn.
    when {
        loaded != null -> Image(
            bitmap = loaded.asImageBitmap(),
            contentDescription = "Фото к новости",
            modifier = modifier
                .heightIn(min = 140.dp, max = 220.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
        // The placeholder is as tall as the photo's 140.dp minimum, so the layout keeps its height
        // when the image arrives.
        loading.value -> Box(
            modifier = modifier
                .height(140.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x22808080)),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = Gold,
                strokeWidth = 2.5.dp,
            )
        }
        // The failure box is shorter than the placeholder at 88.dp, so a missing photo takes up
        // less room in the list.
        failed.value -> Box(
            modifier = modifier
                .height(88.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x22808080)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Photo,
                contentDescription = "Фото не загрузилось",
                modifier = Modifier.size(28.dp),
                tint = Color(0xFF9AA5B1),
            )
        }
    }
}

/*
 * Builds two Compose dialogs that share the colour constants declared in MainActivityKt.kt. The
 * city picker filters the given cities by a search query and shows favourites first, then the
 * remaining cities under letter headers. It reports choices and favourite toggles back through
 * callbacks. The caller owns the selected slug and the favourite set, and the dialog keeps only
 * its own query text. The place dialog holds its own edits to a name, a radius and a hex colour
 * until Save hands all three to `onSave`.
 */


@Composable
internal fun CityPickerDialog(
    cities: List<CityInfo>,
    selected: String,
    favSet: Set<String>,
    onPick: (String) -> Unit,
    onToggleFav: (String) -> Unit,
    onDismiss: () -> Unit,
    dark: Boolean,
) {
    // `ink` is the muted text tone and `inkStrong` is the tone for titles and typed text; `dark`
    // picks which pair is used.
    val ink = if (dark) MistDark else MistLight
    val inkStrong = if (dark) Color(0xFFE8EDF2) else Ink
    val panel = if (dark) DarkPanel else PaperPanel
    // The query lives only as long as the dialog is in composition, so reopening the picker starts
    // again with an empty search.
    var query by remember { mutableStateOf("") }
    // The filter is recomputed only when `cities` or `query` change. It is a case-insensitive
    // substring match on the trimmed query: `"  ber "` becomes `"ber"` and keeps both "Berlin" and
    // "Aberdeen". A query of only spaces trims to empty and keeps every city.
    val filtered = remember(cities, query) {
        val q = query.trim().lowercase()
        if (q.isEmpty()) cities else cities.filter { it.name.lowercase().contains(q) }
    }
    // Favourites are taken from `filtered`, so the search narrows the favourites block too. This
    // list and `rest` split `filtered` with no overlap, so each city appears in exactly one
    // section.
    val fav = remember(filtered, favSet) {
        filtered.filter { it.slug in favSet }.sortedWith(CityNameComparator())
    }
    // Non-favourite cities grouped by their upper-cased first letter
    val rest = remember(filtered, favSet) {
        // Each city's key is the upper-cased first character of its name, or "#" for an empty
        // name. `groupBy` keeps the lowercase sort order inside each group, and `toSortedMap`
        // orders the keys by string order. For example, "omsk", "Abakan" and "" give "#": [""],
        // "A": [Abakan], "O": [omsk].
        filtered.filter { it.slug !in favSet }
            .sortedWith(CityNameComparator())
            .groupBy { it.name.firstOrNull()?.uppercaseChar()?.toString() ?: "#" }
            .toSortedMap()
    }
    // The confirm slot only closes the dialog. A city is chosen only by tapping its row.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(20.dp),
        containerColor = panel,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Отмена", color = Amber) }
        },
        title = {
            Text(
                "Выбор города",
                color = inkStrong,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        },
        text = {
            Column(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(40) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Поиск города", color = ink.copy(alpha = 0.55f)) },
                    leadingIcon = { Icon(Icons.Default.Search, null, tint = ink.copy(alpha = 0.72f)) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = inkStrong,
                        unfocusedTextColor = inkStrong,
                        focusedBorderColor = ink.copy(alpha = 0.4f),
                        unfocusedBorderColor = ink.copy(alpha = 0.25f),
                        focusedLabelColor = ink.copy(alpha = 0.7f),
                        unfocusedLabelColor = ink.copy(alpha = 0.6f),
                        cursorColor = Amber,
                    ),
                )
                Spacer(Modifier.height(10.dp))
                // An empty `cities` list shows the placeholder before any search is checked. The
                // no-match text needs both a non-empty query and an empty result. Every other case
                // falls through to the list.
                if (cities.isEmpty()) {
                    Text("Загрузка...", color = ink.copy(alpha = 0.65f))
                } else if (query.isNotEmpty() && filtered.isEmpty()) {
                    Text("Ничего не найдено", color = ink.copy(alpha = 0.7f))
                } else {
                    val muted = ink.copy(alpha = 0.45f)
                    // The height cap keeps a long city list scrolling inside the dialog rather
                    // than stretching it.
                    LazyColumn(Modifier.heightIn(max = 400.dp)) {
                        if (fav.isNotEmpty()) {
                            item {
                                Text(
                                    "ИЗБРАННОЕ",
                                    color = ink.copy(alpha = 0.55f),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 2.sp,
                                    modifier = Modifier.padding(vertical = 4.dp, horizontal = 8.dp),
                                )
                            }
                            // LazyColumn keys must be unique. The "f-" and "r-" prefixes keep the
                            // two sections' keys apart, so within each section a slug may appear
                            // only once.
                            items(fav, key = { "f-${it.slug}" }) { c ->
                                CityPickerRow(
                                    city = c,
                                    isCurrent = c.slug == selected,
                                    isFav = true,
                                    muted = muted,
                                    ink = ink,
                                    onPick = {
                                        onPick(c.slug)
                                        onDismiss()
                                    },
                                    onToggleFav = { onToggleFav(c.slug) },
                                )
                            }
                            item { Spacer(Modifier.height(8.dp)) }
                        }
                        // For each letter, one header item is emitted, followed by that letter's
                        // cities. This follows the sorted key order of `rest`.
                        rest.forEach { (letter, list) ->
                            item {
                                Text(
                                    letter,
                                    color = ink.copy(alpha = 0.38f),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 2.sp,
                                    modifier = Modifier.padding(vertical = 4.dp, horizontal = 8.dp),
                                )
                            }
                            items(list, key = { "r-${it.slug}" }) { c ->
                                CityPickerRow(
                                    city = c,
                                    isCurrent = c.slug == selected,
                                    isFav = false,
                                    muted = muted,
                                    ink = ink,
                                    onPick = {
                                        onPick(c.slug)
                                        onDismiss()
                                    },
                                    onToggleFav = { onToggleFav(c.slug) },
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Draws one city row. The whole surface is the pick target, and the heart button takes its own
 * clicks separately. The current city gets a tinted background and a heavier font, and the heart
 * icon, its description and its tint all follow `isFav`.
 */
@Composable
internal fun CityPickerRow(
    city: CityInfo,
    isCurrent: Boolean,
    isFav: Boolean,
    muted: Color,
    ink: Color,
    onPick: () -> Unit,
    onToggleFav: () -> Unit,
) {
    Surface(
        onClick = onPick,
        shape = RoundedCornerShape(12.dp),
        color = if (isCurrent) Color(0x22C4A035) else Color.Transparent,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    cityLabel(city.name, city.beta, ink),
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = if (isCurrent) FontWeight.ExtraBold else FontWeight.SemiBold,
                    maxLines = 2,
                )
            }
            if (isCurrent) Text("✓", color = Gold, modifier = Modifier.padding(end = 4.dp))
            IconButton(onClick = onToggleFav) {
                Icon(
                    imageVector = if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (isFav) "Убрать из избранного" else "В избранное",
                    tint = if (isFav) Amber else muted,
                )
            }
        }
    }
}

/**
 * `remember` reads the initial values into local state only once. Later changes to these
 * parameters do not reset the fields while the dialog stays open. `onSave` gets the name
 * untrimmed, the radius truncated to Int and the chosen hex string. It does not close the dialog,
 * so the caller decides when to dismiss.
 */
@Composable
internal fun PlaceDialog(
    initialName: String = "Дом",
    initialRadius: Int = 400,
    initialColor: String = "#C4A035",
    title: String = "Моё место",
    onDismiss: () -> Unit,
    onSave: (String, Int, String) -> Unit,
) {
    var name by remember { mutableStateOf(initialName) }
    var radius by remember {
        // The start value is clamped into the slider's 200–20 000 range: 100 becomes 200f and 50
        // 000 becomes 20 000f.
        mutableFloatStateOf(initialRadius.toFloat().coerceIn(200f, 20_000f))
    }
    var color by remember {
        // A blank initial colour falls back to the default hex, so a colour string is always set
        // when saving.
        mutableStateOf(initialColor.ifBlank { "#C4A035" })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                Text(
                    "Зона тревоги 30 минут, маршрут от предыдущей локации 30 минут. После пересечения границы друзья видят метку. Цвет — для вашего маркера на карте.",
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(10.dp))
                Text("Цвет зоны и метки", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each palette entry goes through `toColorInt`, which throws on a string it
                    // cannot parse, so every entry must be a valid colour string. The match
                    // ignores case, so an initial colour that differs only in letter case still
                    // shows its swatch as checked. A colour not in the palette checks no swatch
                    // but is still saved unchanged.
                    PALETTE_COLORS.forEach { hex ->
                        val c = Color(hex.toColorInt())
                        val sel = color.equals(hex, ignoreCase = true)
                        Box(
                            Modifier
                                .padding(vertical = 4.dp)
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(c)
                                .border(
                                    if (sel) 3.dp else 1.dp,
                                    if (sel) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.5f),
                                    CircleShape
                                )
                                .clickable { color = hex },
                            contentAlignment = Alignment.Center
                        ) {
                            if (sel) Icon(
                                Icons.Default.Check,
                                null,
                                tint = Color.White,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Площадь зоны", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    // The area label is recomputed from the live float radius on every slider
                    // move.
                    Text(
                        placeRadiusAreaLabel(radius),
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The slider has no steps, so any float in the range is possible. Saving truncates
                // it, for example 412.7 becomes 412.
                Slider(
                    value = radius,
                    onValueChange = { radius = it },
                    valueRange = 200f..20_000f,
                )
                Text(
                    "Название",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(name, radius.toInt(), color) },
                enabled = name.isNotBlank(),
            ) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
    )
}

/*
 * Small parts the screens above call: a link glyph, the hazard share text, the remote photo load,
 * the scroll bar thumb, the profile dialog's slots and the place radius label.
 */
// A link's glyph: the first letter of its network caption in a small gold circle.
@Composable
internal fun SourceGlyph(network: String, url: String, label: String, modifier: Modifier = Modifier) {
    Box(modifier.size(18.dp).clip(CircleShape).background(Gold.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
        Text(networkLabel(LinkItem(label, url, network)).take(1), color = Gold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

internal fun hazardAlertShareText(alert: HazardAlertItem, districtLabel: String): String =
    listOf(alert.title, "${formatTime(alert.startedAt)} - ${if (alert.active) "идёт сейчас" else formatTime(alert.endedAt)}", districtLabel, alert.sourceUrl)
        .filter { it.isNotBlank() }
        .joinToString("\n")

// Loads the photo through the model (media URL, cache, downscale); null from the model means failed.
internal suspend fun remoteImageLoad(
    model: RadarModel,
    url: String,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    bitmap: MutableState<Bitmap?>,
) {
    val loaded = model.fetchImage(model.mediaUrl(url))
    setRemoteBitmap(bitmap, loaded)
    failed.value = loaded == null
    loading.value = false
}

// The rail over the whole height, the thumb at topFraction of it, sizeFraction long.
@Composable
private fun BoxWithConstraintsScope.pulseScrollBarContent(rail: Color, sizeFraction: Float, topFraction: Float, muted: Color) {
    Box(Modifier.fillMaxHeight().width(3.dp).align(Alignment.TopCenter).clip(RoundedCornerShape(2.dp)).background(rail))
    Box(
        Modifier
            .offset(y = maxHeight * topFraction)
            .height(maxHeight * sizeFraction)
            .width(4.dp)
            .align(Alignment.TopCenter)
            .clip(RoundedCornerShape(2.dp))
            .background(muted),
    )
}

@Composable
private fun profileDialogConfirm(model: RadarModel, draft: MutableState<String>, onClose: () -> Unit) {
    TextButton(onClick = { model.setProfileName(profileDraftText(draft).trim()); onClose() }) { Text("Сохранить") }
}

@Composable
private fun profileDialogDismiss(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Закрыть") }
}

@Composable
private fun profileDialogTitle() {
    Text("Профиль и правила")
}

@Composable
private fun profileDialogText(
    draft: MutableState<String>,
    textColor: Color,
    model: RadarModel,
    cityName: String,
    places: List<PlaceItem>,
    notifyRoads: Boolean,
    notifyRoutes: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            value = profileDraftText(draft),
            onValueChange = { setProfileText(draft, it.take(40)) },
            label = { Text("Имя") },
            singleLine = true,
        )
        Text("Город: $cityName", color = textColor)
        Text("Моих мест: ${places.size}", color = textColor)
        Text("Дороги: ${if (notifyRoads) "вкл" else "выкл"} · маршруты: ${if (notifyRoutes) "вкл" else "выкл"}", color = textColor)
        Text("Правила: публикуйте только то, что видели сами; без личных данных и оскорблений.", color = textColor)
    }
}

// The zone's radius and area, e.g. 400 m gives "400 м · ≈ 0.50 км²".
internal fun placeRadiusAreaLabel(radiusM: Float): String =
    "${radiusM.toInt()} м · ≈ ${"%.2f".format(Math.PI * radiusM * radiusM / 1_000_000.0)} км²"
