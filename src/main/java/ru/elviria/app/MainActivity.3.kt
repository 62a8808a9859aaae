/*
 * Renders a support screen in Compose with a header, a close button, a caption and four tappable
 * cards. SupportHubHome reads the dark-theme flag from the model and picks panel, border, text and
 * muted colors from the light or dark palette at the end of the file. It then passes those colors
 * into every SupportHubRow. The chat and FAQ cards hand control back through caller callbacks,
 * while the mail and channel cards build platform intents and launch them through the current
 * Context.
 */
package ru.elviria.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Ink is the title and heading color in light theme; dark theme uses the inline literal chosen on
 * the text line below instead.
 */
internal val Ink = Color(0xFF12161B)

@Composable
private fun SupportHubHome(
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

/**
 * Panel colors are private to this file, while line and muted colors are internal to the module;
 * each light value has a dark counterpart selected by the darkTheme flag in SupportHubHome.
 */
private val PaperPanel = Color(0xF2FFFCF7)
internal val LineLight = Color(0x331A1F24)
internal val MistLight = Color(0xFF5A6168)
private val DarkPanel = Color(0xF2161C22)
internal val LineDark = Color(0x33FFFFFF)
internal val MistDark = Color(0xFF9AA7B5)
