/*
 * Builds the Compose pieces of the city radar screen: a light and dark palette, an address-check
 * dialog, a layer toggle chip, a video link note, a city label with a beta badge, and a source
 * icon. Each piece picks its colors from a `dark` flag. The dialog keeps three pieces of local
 * state: the typed address, a loading flag and the current suggestions. Both of its exits, a
 * tapped suggestion or a resolved search, close the dialog and then call `model.openPointMap`.
 */
package ru.elviria.app

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The two panel colors are private and only feed the dialog and the toggle. The other colors are
 * public and are picked by the `dark` flag.
 */
private val DarkPanel = Color(0xF2161C22)
private val PaperPanel = Color(0xF2FFFCF7)
val Ink = Color(0xFF12161B)
val LineLight = Color(0x331A1F24)
val LineDark = Color(0x33FFFFFF)
val Gold = Color(0xFFC4A035)
val MistLight = Color(0xFF5A6168)
val MistDark = Color(0xFF9AA7B5)

@Composable
private fun NearbyAddressDialog(model: RadarModel, dark: Boolean, onDismiss: () -> Unit) {
    val panel = if (dark) DarkPanel else PaperPanel
    val mist = if (dark) MistDark else MistLight
    // In dark mode the text color is an inline literal rather than `Ink`, so the title and field
    // text stay readable on `DarkPanel`.
    val ink = if (dark) Color(0xFFE8EDF2) else Ink
    val citySlug by model.citySlug.collectAsState()
    var address by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf<List<AddressSuggestion>>(emptyList()) }
    // Keyed on the address and the city, so each keystroke or city change cancels the running
    // lookup and starts a new one. Suggestions are cleared first so results for an older query
    // never stay on screen.
    LaunchedEffect(address, citySlug) {
        suggestions = emptyList()
        // `loading` is not a key, so finishing a search does not restart this effect. A lookup
        // that fails simply leaves the list empty instead of surfacing an error.
        if (address.isBlank() || loading) return@LaunchedEffect
        suggestions = runCatching { model.searchAddressSuggestions(citySlug, address) }
            .getOrDefault(emptyList())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("ЗАКРЫТЬ", color = mist) }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = panel,
        title = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("ПРОВЕРИТЬ АДРЕС", color = Gold, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(8.dp))
                Text("Проверить адрес", color = ink, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            }
        },
        text = {
            val context = LocalContext.current
            val scope = rememberCoroutineScope()
            val useAddress = {
                val query = address.trim()
                if (query.isNotBlank()) scope.launch {
                    // While this is true the text field and the search button are disabled, so a
                    // second search cannot start on top of this one.
                    loading = true
                    // Reads `citySlug.value` at tap time instead of the collected state, so the
                    // search always uses the current city.
                    runCatching { model.findPointByAddress(model.citySlug.value, query) }
                        .onSuccess { point ->
                            onDismiss()
                            // Closes the dialog before moving the map. It passes the same 60 as
                            // the suggestion buttons, and uses the typed query as the title when
                            // the found point has a blank name.
                            model.openPointMap(
                                point.latitude,
                                point.longitude,
                                60,
                                point.displayName.ifBlank { query },
                            )
                        }
                        .onFailure {
                            // A failed lookup keeps the dialog open with the typed text still in
                            // the field, so the user can edit it or pick a suggestion.
                            Toast.makeText(
                                context,
                                "Адрес не найден. Уточните дом или выберите из подсказок.",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    // Runs after either outcome, so the field and button are enabled again even
                    // when no address was found.
                    loading = false
                }
            }
            Column(Modifier.fillMaxWidth()) {
                Text(
                    "Введите улицу и номер дома. Мы проверим как он попадает в зоны",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                // The field is locked while loading. A blank value clears the suggestions at once,
                // before the effect runs again.
                OutlinedTextField(
                    value = address,
                    onValueChange = {
                        address = it
                        if (it.isBlank()) suggestions = emptyList()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("ул. Садовая, 12") },
                    singleLine = true,
                    enabled = !loading,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Gold,
                        cursorColor = Gold,
                        unfocusedBorderColor = if (dark) LineDark else LineLight,
                        focusedTextColor = ink,
                        unfocusedTextColor = ink,
                        focusedPlaceholderColor = mist,
                        unfocusedPlaceholderColor = mist,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { useAddress() }),
                )
                // Suggestion buttons skip `findPointByAddress` and open the map straight from the
                // coordinates and label that each suggestion already carries.
                if (suggestions.isNotEmpty()) Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    suggestions.forEach { s ->
                        OutlinedSecondaryButton("СМОТРЕТЬ ${s.label}", Modifier.fillMaxWidth()) {
                            // Dismisses first and then opens the map, in the same order as the
                            // search path.
                            onDismiss(); model.openPointMap(s.lat, s.lon, 60, s.label)
                        }
                    }
                }
                // `useAddress` trims the input and does nothing for a blank query, so pressing the
                // button on an empty field has no effect.
                TextButton(onClick = useAddress, enabled = !loading) {
                    Text("НАЙТИ АДРЕС", color = if (loading) mist else Gold, fontWeight = FontWeight.ExtraBold)
                }
                // The progress bar appears only while `loading` is true and sits on a transparent
                // track.
                if (loading) { Spacer(Modifier.height(12.dp)); LinearProgressIndicator(Modifier.fillMaxWidth(), color = Gold, trackColor = Color.Transparent) }
            }
        },
    )
}

// Переключатель слоёв коротким лейблом.
@Composable
private fun LayerToggle(active: Boolean, icon: ImageVector, label: String, dark: Boolean, onClick: () -> Unit) {
    // An inactive chip uses the theme's panel color and line color. An active chip switches both
    // its tint and its border to gold.
    val mist = if (dark) MistDark else MistLight
    val panel = if (dark) DarkPanel else PaperPanel
    // The active background is a translucent gold, so the chip stays readable on both themes.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = if (active) Color(0x33C4A035) else panel,
        border = BorderStroke(1.dp, if (active) Gold else if (dark) LineDark else LineLight),
    ) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, null, Modifier.size(18.dp), tint = if (active) Gold else mist)
            Text(
                label,
                color = if (active) Gold else mist,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun VideoSourceNote(item: EventItem, model: RadarModel, dark: Boolean) {
    // Items without video render nothing at all.
    if (!item.hasVideo) return
    val context = LocalContext.current
    // Takes the first link with a non-blank URL. If there is none, the text says a video exists
    // but is neither underlined nor clickable.
    val videoLink = item.links.firstOrNull { it.url.isNotBlank() }
    Text(
        text = if (videoLink == null) "В новости есть видео" else "Открыть пост с видео",
        color = Gold,
        style = MaterialTheme.typography.bodySmall.copy(
            textDecoration = if (videoLink == null) TextDecoration.None else TextDecoration.Underline,
        ),
        modifier = Modifier.clickable(enabled = videoLink != null) {
            // Opens the link through `openEventLink` with the event id and the `"video_open"` tag.
            videoLink?.url?.let { openEventLink(context, model, item.id, it, "video_open") }
        },
    )
}

/**
 * For example, name "X" with `beta` true and an empty suffix yields "X beta". Only "beta" is
 * styled, at 10sp and 55% of the tint's alpha. The suffix is appended after the badge.
 */
private fun cityLabel(name: String, beta: Boolean, tint: Color, suffix: String = ""): AnnotatedString =
    buildAnnotatedString {
        append(name)
        if (beta) {
            append(" ")
            withStyle(SpanStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium, color = tint.copy(alpha = 0.55f))) { append("beta") }
        }
        append(suffix)
    }

// Отметка источника события:
//   ic_tag_edit — пост изменён вручную
//   ic_tag_auto — пост опубликован автоматически
//   иначе       — без иконки и подписи.
@Composable
private fun SourceMark(item: EventItem, mist: Color) {
    // `handEdited` takes precedence, so an item that is both hand-edited and auto-published shows
    // the edit icon. When neither flag is set the composable returns before drawing anything.
    val res = when {
        item.handEdited -> R.drawable.ic_tag_edit
        item.autoPublished -> R.drawable.ic_tag_auto
        else -> return
    }
    // The content description tests `handEdited` again, so it always matches the icon chosen
    // above.
    Icon(
        painter = painterResource(res),
        contentDescription = if (item.handEdited) "Изменено вручную" else "Опубликовано автоматически",
        modifier = Modifier.size(15.dp),
        tint = mist.copy(alpha = 0.75f),
    )
}
