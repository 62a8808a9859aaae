/*
 * Draws the support screen in two modes held in local state: a "list" of the user's support chats
 * and a "chat" view of the selected conversation. All data comes from flows on RadarModel, and
 * every user action is handed back to the model: creating a ticket, selecting a chat, sending,
 * ending a chat and marking messages read. A local focusTick counter is bumped after each action
 * that should refresh data. Bumping it restarts a polling effect that fetches immediately and then
 * every 15 seconds while the screen is resumed. The colour constants declared first are shared
 * with other screens and chosen per theme.
 */
package ru.elviria.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Colours are ARGB longs, so the top byte is alpha; Ink and Gold are fully opaque.
 */
val Ink = Color(0xFF12161B)
/**
 * The F2 alpha makes the panels about 95% opaque, so a little of the background shows through the
 * chat rows and bubbles.
 */
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
/**
 * The 0x33 alpha is 51 of 255, so row and system-line borders are drawn at about 20% opacity in
 * either theme.
 */
val LineLight = Color(0x331A1F24)
val LineDark = Color(0x33FFFFFF)
val Gold = Color(0xFFC4A035)
val MistLight = Color(0xFF5A6168)
val MistDark = Color(0xFF9AA7B5)

/*
 * Support-chat screen: collects the model's support flows, keeps the screen's
 * local state, and lays out the chat list, the message field, the send button
 * and the close dialog.
 */
@Composable
private fun SupportChat(model: RadarModel, onClose: () -> Unit) {
    // Each collected flow triggers recomposition when it changes, so every derived value below is
    // recomputed from the latest model state.
    val isDarkTheme by model.darkTheme.collectAsState()
    val supportEmail by model.supportEmail.collectAsState()
    val supportHint by model.supportHint.collectAsState()
    val supportLines by model.supportLines.collectAsState()
    val supportChats by model.supportChats.collectAsState()
    val supportStatus by model.supportStatus.collectAsState()
    val supportFocus by model.supportFocus.collectAsState()
    val supportBusy by model.supportBusy.collectAsState()
    // The four palette values are picked once per composition from the theme flag, and every
    // widget below reads them instead of MaterialTheme colours.
    val panel = if (isDarkTheme) DarkPanel else PaperPanel
    val line = if (isDarkTheme) LineDark else LineLight
    val mist = if (isDarkTheme) MistDark else MistLight
    val ink = if (isDarkTheme) Color(0xFFE8EDF2) else Ink
    val context = LocalContext.current
    // These values live in remember, so they survive recomposition but are reset whenever the
    // composable leaves the composition; mode only ever holds "list" or "chat".
    var draft by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("list") }
    var focusTick by remember { mutableIntStateOf(0) }
    var confirmClose by remember { mutableStateOf(false) }
    val scroll = rememberLazyListState()
    // Any open or pending chat in the list hides the create-ticket button, so the user is steered
    // into the existing chat rather than opening a second one.
    val hasChat = supportChats.any { it.status == "open" || it.status == "pending" }
    // The message field and the end-chat button depend on this value; any other status value
    // leaves the chat read-only.
    val canWrite = supportStatus == "open" || supportStatus == "pending"

    // The effect runs only when supportFocus changes to a new value. A non-null value switches to
    // chat mode and bumps focusTick, which also restarts the polling effect below, and the
    // messages are marked read.
    LaunchedEffect(supportFocus) {
        if (supportFocus != null) {
            focusTick += 1
            mode = "chat"
            model.markSupportRead()
        }
    }

    val lifecycle = LocalLifecycleOwner.current
    // This effect is cancelled and relaunched whenever mode, focusTick or the lifecycle owner
    // changes. For example, tapping a chat moves focusTick from 0 to 1, and the fresh launch calls
    // openSupport at once instead of waiting out the rest of a 15-second wait.
    LaunchedEffect(mode, focusTick, lifecycle) {
        // The block runs only while the screen is at least RESUMED and is cancelled when it drops
        // below, so polling stops in the background and starts again with an immediate fetch on
        // return.
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            model.markSupportRead()
            model.openSupport()
            // After the first fetch the loop repeats every 15 seconds and ends when the coroutine
            // is no longer active, that is, on a lifecycle drop or a key change.
            while (isActive) {
                runCatching { delay(15_000L) }
                model.openSupport()
            }
        }
    }
    // Keyed on both the line count and the mode, so the list scrolls to the end when a new line
    // arrives and when the chat view is first shown; with 5 lines it scrolls to index 4.
    LaunchedEffect(supportLines.size, mode) {
        if (mode == "chat" && supportLines.isNotEmpty()) scroll.animateScrollToItem(supportLines.size - 1)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().imePadding().padding(12.dp, 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back only switches the local mode to the list; the chat selected in the model is
            // left unchanged.
            if (mode == "chat") IconButton({ mode = "list" }) {
                BackIcon(ink)
            }
            Text(if (mode == "chat") "Чат Поддержки" else "Поддержка", Modifier.weight(1f), ink, style = MaterialTheme.typography.titleLarge)
            IconButton(onClose) {
                CloseIcon(mist)
            }
        }

        if (mode == "list") {
            Text(
                supportEmail,
                Modifier.clickable {
                    // Wrapped in runCatching so that a device with no app for mailto links does
                    // not crash on ActivityNotFoundException. NEW_TASK lets the intent start from
                    // a context that may not be an Activity.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$supportEmail")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                },
                Gold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "Сначала создайте обращение. В списке появится чат поддержки.",
                Modifier.padding(top = 2.dp, bottom = 8.dp),
                mist,
                style = MaterialTheme.typography.bodySmall,
            )
            // The button is disabled while supportBusy is true, and SendIcon gets the same flag,
            // so a ticket cannot be submitted twice while a request is running.
            if (!hasChat)
                Button(
                    onClick = { model.createSupportTicket() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !supportBusy,
                    colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Color(0xFF1C1608)),
                ) {
                    SendIcon(supportBusy)
                }
            // The hint is shown in both modes; in chat mode it is hidden while the status is
            // pending.
            if (supportHint.isNotBlank())
                Text(
                    supportHint,
                    Modifier.padding(top = 8.dp),
                    Gold,
                    style = MaterialTheme.typography.bodySmall,
                )
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The placeholder is the only item when there are no chats, so the list never
                // renders completely empty.
                if (supportChats.isEmpty())
                    item {
                        Text(
                            "Создайте обращение, и оно появится здесь. Нажмите на чат, чтобы открыть переписку.",
                            Modifier.fillMaxWidth().padding(20.dp),
                            mist,
                            textAlign = TextAlign.Center,
                        )
                    }
                // Rows are built by index over the current snapshot of supportChats, in the order
                // the model supplies.
                items(supportChats.size) { index ->
                    val c = supportChats[index]
                    Row(
                        Modifier.fillMaxWidth()
                            .border(BorderStroke(1.dp, line), RoundedCornerShape(18.dp))
                            .background(panel, RoundedCornerShape(18.dp))
                            .clickable {
                                // Selecting a chat tells the model which conversation to load.
                                // Bumping focusTick then forces an immediate refresh, even if mode
                                // was already "chat" from an earlier visit.
                                model.selectSupportChat(c)
                                focusTick += 1
                                mode = "chat"
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (c.unread > 0)
                            Badge(containerColor = Gold, contentColor = Color(0xFF10201C)) {
                                // Counts are capped for the badge: 1500 unread shows "999+", while
                                // exactly 999 shows "999".
                                Text(if (c.unread > 999) "999+" else c.unread.toString())
                            }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                supportStatusTitle(c.status) + " · №${c.id}",
                                style = MaterialTheme.typography.bodyMedium,
                                color = if (c.unread > 0) Gold else ink,
                                fontWeight = if (c.unread > 0) androidx.compose.ui.text.font.FontWeight.SemiBold else null,
                            )
                            Text(preview(c.message), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, color = mist)
                            Text(dateTime(c.created), color = mist, style = MaterialTheme.typography.labelSmall)
                        }
                        OpenIcon(mist)
                    }
                }
            }
        } else {
            // While pending, the searching row below already explains the state, so the hint is
            // left out to avoid two banners.
            if (supportHint.isNotBlank() && supportStatus != "pending") {
                Text(
                    supportHint, Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    color = Gold, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
                )
            }
            // System lines don't count as conversation messages.
            val hasMessages = supportLines.any { !it.system }
            Column(Modifier.weight(1f).fillMaxWidth()) {
                if (supportStatus == "pending") {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    ) {
                        // With no real messages yet, the spinner (22 dp) and the titleMedium text
                        // act as the main content. Once messages exist they shrink to 16 dp and
                        // bodyMedium, so the chat stays the focus.
                        CircularProgressIndicator(
                            Modifier.size(if (hasMessages) 16.dp else 22.dp),
                            color = Gold, strokeWidth = 2.dp,
                        )
                        Text(
                            "Ищем агента",
                            color = if (hasMessages) mist else ink,
                            style = if (hasMessages) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleMedium,
                        )
                    }
                    if (!hasMessages)
                        Text(
                            "Напишите здесь. Ответ придёт, когда агент примет обращение.",
                            Modifier.fillMaxWidth().padding(12.dp, 4.dp),
                            color = mist, textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                } else if (canWrite && !hasMessages) {
                    Text(
                        "Напишите здесь. Агент ответит в этот чат.",
                        Modifier.fillMaxWidth().padding(12.dp, 8.dp),
                        color = mist, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = scroll, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The extra leading item appears only in a writable chat with no non-system
                    // lines, alongside any system lines below it.
                    val showEmpty = !hasMessages && (supportStatus == "open" || supportStatus == "pending")
                    if (showEmpty)
                        item {
                            Text(
                                "Чат создан. Ответ примет ближайший агент.",
                                Modifier.fillMaxWidth().padding(12.dp, 8.dp),
                                mist,
                                textAlign = TextAlign.Center,
                            )
                        }
                    items(supportLines) { m ->
                        val isMe = m.from == "user"
                        Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
                        ) {
                            val bubble = if (isMe) Gold else panel
                            // Deleted messages are checked first, so they are shown in mist even
                            // when the user sent them, while keeping the user's gold bubble.
                            val txt = when {
                                m.deleted -> mist
                                isMe -> Color(0xFF10201C)
                                else -> ink
                            }
                            // System lines skip the bubble and are centred at full width with a
                            // border, and their timestamp is centred to match.
                            if (m.system) {
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                                    Text(
                                        m.message,
                                        Modifier.fillMaxWidth()
                                            .border(BorderStroke(1.dp, line), RoundedCornerShape(14.dp))
                                            .padding(horizontal = 14.dp, vertical = 8.dp),
                                        mist,
                                        style = MaterialTheme.typography.bodySmall,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                                Text(
                                    dateTime(m.created),
                                    Modifier.fillMaxWidth().padding(top = 2.dp),
                                    mist,
                                    style = MaterialTheme.typography.labelSmall,
                                    textAlign = TextAlign.Center,
                                )
                            } else {
                                // Bubbles are capped at 300 dp wide, so long messages wrap instead
                                // of stretching across the screen.
                                Text(
                                    m.message, Modifier.widthIn(max = 300.dp).background(bubble, RoundedCornerShape(14.dp)).padding(12.dp, 8.dp),
                                    color = txt,
                                )
                                Text(
                                    dateTime(m.created),
                                    Modifier.padding(top = 2.dp),
                                    mist,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
            }
            // The input row and the end-chat button exist only when canWrite is true, so closed
            // chats are read-only.
            if (canWrite) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        draft,
                        { draft = it.take(2000) },
                        Modifier.weight(1f),
                        placeholder = {
                            Text(
                                "Сообщение…",
                                color = mist,
                            )
                        },
                        maxLines = 4,
                    )
                    Button(
                        {
                            // The draft is handed to the model first, then cleared. Bumping
                            // focusTick restarts polling so the sent message and any reply are
                            // fetched at once.
                            model.sendSupport(draft)
                            draft = ""
                            focusTick += 1
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Color(0xFF1C1608)),
                    ) {
                        Text("→")
                    }
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // Ending a chat needs a second step: this only raises the dialog flag.
                    TextButton({ confirmClose = true }) {
                        Text("Завершить чат", color = mist, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }

        // Confirming tells the model to end the chat, hides the dialog and bumps focusTick so the
        // new status is fetched at once. Dismissing or tapping outside only hides the dialog.
        if (confirmClose) AlertDialog(
            onDismissRequest = { confirmClose = false },
            confirmButton = { Button({ model.endSupportChat(); confirmClose = false; focusTick += 1 }) { Text("Завершить") } },
            dismissButton = { TextButton({ confirmClose = false }) { Text("Продолжить", color = mist) } },
            title = { Text("Завершить чат поддержки?", color = ink) },
            text = { Text("Переписка будет закрыта. Дальше вы сможете создать новый тикет или продолжить в этом же чате.", color = mist) },
            shape = RoundedCornerShape(20.dp),
            containerColor = panel,
        )
    }
}
