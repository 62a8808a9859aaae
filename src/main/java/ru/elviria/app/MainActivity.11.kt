/*
 * Builds two Compose dialogs that share the colour constants declared at the top of the file. The
 * city picker filters the given cities by a search query and shows favourites first, then the
 * remaining cities under letter headers. It reports choices and favourite toggles back through
 * callbacks. The caller owns the selected slug and the favourite set, and the dialog keeps only
 * its own query text. The place dialog holds its own edits to a name, a radius and a hex colour
 * until Save hands all three to `onSave`.
 */
package ru.elviria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.toColorInt

/**
 * `Ink` is the strong text colour in light mode, and `MistLight`/`MistDark` are the muted text
 * colours for light and dark mode. The two panel colours are private and are used only as dialog
 * backgrounds.
 */
internal val Ink = Color(0xFF12161B)
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
internal val MistLight = Color(0xFF5A6168)
internal val MistDark = Color(0xFF9AA7B5)

@Composable
private fun CityPickerDialog(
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
        filtered.filter { it.slug in favSet }.sortedBy { it.name.lowercase() }
    }
    // Non-favourite cities grouped by their upper-cased first letter
    val rest = remember(filtered, favSet) {
        // Each city's key is the upper-cased first character of its name, or "#" for an empty
        // name. `groupBy` keeps the lowercase sort order inside each group, and `toSortedMap`
        // orders the keys by string order. For example, "omsk", "Abakan" and "" give "#": [""],
        // "A": [Abakan], "O": [omsk].
        filtered.filter { it.slug !in favSet }
            .sortedBy { it.name.lowercase() }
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
                    onValueChange = { query = it },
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
private fun CityPickerRow(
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
                    city.name,
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = if (isCurrent) FontWeight.ExtraBold else FontWeight.SemiBold,
                    maxLines = 2,
                )
                // The offline label appears only when `online` is exactly 0. Any other value shows
                // nothing.
                if (city.online == 0) {
                    Text("офлайн", color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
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
