/*
 * Renders an event feed screen from the flows of RadarModel, with an active/archive switch, source
 * chips, a category dialog, a map-only toggle, sort chips and text search. Data moves in one
 * direction: the collected events are split by expiry for the current tab. They are then filtered
 * by the chips, the category and a debounced query, deduplicated by title, sorted, and for the
 * archive cut into pages of 12. The result is drawn as a LazyColumn, or as an empty state chosen
 * by whichever filter is in force. All filter state is local and remembered. Only refresh and the
 * nearby action call back into the model.
 */
package ru.elviria.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Satellite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// The PulseTab composable shows the event feed with its header, category and audience chips,
// search field, sort options and the event list.
@Composable
fun PulseTab(
    model: RadarModel,
    onEventClick: (EventItem) -> Unit,
    onNearbyClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Each collected flow recomposes the screen when it emits, so every remember block keyed on
    // these values is recomputed from fresh data.
    val events by model.pulseEvents.collectAsState()
    val places by model.places.collectAsState()
    val userHere by model.userHere.collectAsState()
    val nearHint by model.nearHint.collectAsState()
    val seenIds by model.seenIds.collectAsState()
    val darkTheme by model.darkTheme.collectAsState()
    // The palette follows the model's darkTheme flow rather than the system setting, so toggling
    // it in the model restyles this screen at once.
    val mist = if (darkTheme) MistDark else MistLight
    val ink = if (darkTheme) Color(0xFFE8EDF2) else Ink
    val panel = if (darkTheme) DarkPanel else PaperPanel
    val line = if (darkTheme) LineDark else LineLight
    // Index meanings come from the chip label lists below: tab 0 active and 1 archive; filterIndex
    // 0 all, 1 residents, 2 official; sort 0 newest, 1 nearby, 2 important.
    var tab by remember { mutableIntStateOf(0) }
    var filterIndex by remember { mutableIntStateOf(0) }
    var mapOnly by remember { mutableStateOf(false) }
    var sort by remember { mutableIntStateOf(0) }
    var category by remember { mutableStateOf<String?>(null) }
    var showDialog by remember { mutableStateOf(false) }
    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The active tab and the archive each keep their own raw and debounced text, so switching tabs
    // leaves the other tab's search intact.
    var queryDebounced by remember { mutableStateOf("") }
    var searchText by remember { mutableStateOf("") }
    var searchDebounced by remember { mutableStateOf("") }
    // -1 means no scroll is pending; when the tab changes and an index is held, the list jumps
    // there once and the value goes back to -1.
    var pendingIndex by remember { mutableIntStateOf(-1) }
    // Page size for the archive list, which grows by 12 per "show more" tap and returns to 12
    // whenever the tab or any filter changes.
    var visibleCount by remember { mutableIntStateOf(12) }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // Invoked each time the "Рядом" sort chip is tapped.
    val nearbyAction = rememberNearbyAction(model, onNearbyClick)
    // Keyed on query, so every keystroke cancels the pending delay and restarts it; the filter
    // sees the trimmed text only after 450 ms without typing, e.g. typing three letters quickly
    // yields one update.
    LaunchedEffect(query) {
        delay(450)
        queryDebounced = query.trim()
    }
    // Same restart-on-change debounce for the archive field, with a longer 650 ms pause.
    LaunchedEffect(searchText) {
        delay(650)
        searchDebounced = searchText.trim()
    }
    // Only the query of the visible tab drives filtering and the empty-state messages.
    val activeQuery = if (tab == 0) queryDebounced else searchDebounced
    LaunchedEffect(tab) {
        if (pendingIndex != -1) {
            listState.scrollToItem(pendingIndex)
            pendingIndex = -1
        }
        visibleCount = 12
    }
    // Any filter change goes back to the first 12 archive items, so a grown page does not carry
    // over to a different result set.
    LaunchedEffect(filterIndex, category, activeQuery, mapOnly, sort) {
        visibleCount = 12
    }
    // Every event lands in exactly one tab: active holds the non-expired ones, archive the expired
    // ones.
    val live = remember(events, tab) {
        if (tab == 0) events.filterNot { it.expired } else events.filter { it.expired }
    }
    // distinctBy keeps the label of the first event seen for each category key; the pairs are
    // ordered by label for the chip and the dialog.
    val categories = remember(live) {
        live.map { it.category to it.categoryLabel }
            .distinctBy { it.first }
            .sortedBy { it.second }
    }
    // A category picked on one tab may not exist in the other; clearing it here stops the filter
    // from hiding every row while no dialog entry for it can be shown.
    LaunchedEffect(tab, categories) {
        if (category != null && categories.none { it.first == category }) category = null
    }
    // Steps run lazily in order: source, map-only, category, then text match, where a null
    // district never matches. Last, events whose trimmed lowercase titles are equal collapse to
    // the first one in live order, so "Пожар " and "пожар" leave one row.
    val filtered = remember(live, filterIndex, category, activeQuery, mapOnly) {
        live.asSequence()
            .filter {
                when (filterIndex) {
                    1 -> it.fromCitizen
                    2 -> !it.fromCitizen
                    else -> true
                }
            }
            .filter { !mapOnly || it.onMap() }
            .filter { category == null || it.category == category }
            .filter { event ->
                activeQuery.isEmpty() ||
                    event.title.lowercase().contains(activeQuery) ||
                    event.summary.lowercase().contains(activeQuery) ||
                    event.categoryLabel.lowercase().contains(activeQuery) ||
                    event.districtName?.lowercase()?.contains(activeQuery) == true
            }
            .distinctBy { it.title.trim().lowercase() }
            .toList()
    }
    // Copying the delegated state into a local val lets the null check below smart-cast it inside
    // the sorting lambdas.
    val ann = userHere
    // On the archive every item is expired, so this stable sort keeps the filtered order and the
    // sort chips have no effect there.
    val sorted = remember(filtered, sort, places, tab, ann) {
        if (tab == 1) filtered.sortedByDescending { it.expired }
        else when (sort) {
            // Nearby uses the user's own position when known, otherwise falls back to distance
            // measured against places.
            1 -> if (ann != null) filtered.sortedBy { it.distanceTo(ann) } else filtered.sortedBy { it.distanceTo(places) }
            // Important sorts by importance, highest first, and breaks ties by newest time.
            2 -> filtered.sortedWith(compareByDescending<EventItem> { it.importance }.thenByDescending { it.time })
            else -> filtered.sortedByDescending { it.time }
        }
    }
    // Only the archive is paged; the active tab always shows the whole sorted list.
    val shown = remember(sorted, tab, visibleCount) {
        if (tab == 1) sorted.take(visibleCount) else sorted
    }
    // The load-more row appears only while archive items remain hidden beyond visibleCount.
    val canLoadMore = tab == 1 && visibleCount < sorted.size
    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp)) {
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Пульс", Modifier.weight(1f), color = ink, style = MaterialTheme.typography.titleLarge)
            if (tab == 0) {
                // Closing the search also clears both query values at once, so the full list
                // returns without waiting out the debounce; the button stays highlighted while a
                // debounced query is still applied.
                Surface(
                    onClick = { searchOpen = !searchOpen; if (!searchOpen) { query = ""; queryDebounced = "" } },
                    shape = CircleShape,
                    color = if (searchOpen || queryDebounced.isNotEmpty()) Color(0x33C4A035) else panel,
                    border = BorderStroke(1.dp, if (searchOpen || queryDebounced.isNotEmpty()) Gold else line)
                ) {
                    Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Search, "Поиск по ленте", tint = mist, modifier = Modifier.size(19.dp))
                    }
                }
                Spacer(Modifier.width(6.dp))
            }
            // Refresh goes through the model; new data arrives through pulseEvents and recomposes
            // this screen.
            IconButton(onClick = { model.refreshFeed() }) {
                Icon(Icons.Default.Refresh, "Обновить", tint = mist)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selecting a tab sets tab to the chip's index, which triggers the tab-keyed effects
            // above.
            listOf("Активные", "Архив").forEachIndexed { i, label ->
                val sel = tab == i
                Surface(onClick = { tab = i }, shape = RoundedCornerShape(999.dp), color = if (sel) Color(0x33C4A035) else panel, border = BorderStroke(1.dp, if (sel) Gold else line)) {
                    Text(label, Modifier.padding(horizontal = 10.dp, vertical = 5.dp), color = if (sel) Gold else mist, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The chip position becomes filterIndex, read by the source step of the filter.
            listOf("Все", "Жители", "Официальные").forEachIndexed { i, label ->
                val sel = filterIndex == i
                Surface(onClick = { filterIndex = i }, shape = RoundedCornerShape(999.dp), color = if (sel) Color(0x22C4A035) else Color.Transparent, border = BorderStroke(1.dp, if (sel) Gold else line)) {
                    Text(label, Modifier.padding(horizontal = 10.dp, vertical = 5.dp), color = if (sel) Color.White else mist, style = MaterialTheme.typography.labelMedium)
                }
            }
            val catActive = category != null
            Surface(onClick = { showDialog = true }, shape = RoundedCornerShape(999.dp), color = if (catActive) Color(0x22C4A035) else Color.Transparent, border = BorderStroke(1.dp, if (catActive) Gold else line)) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // No selection shows "Категории"; a selection missing from the current list
                    // shows "Категория"; otherwise the category's own label.
                    val catLabel = category?.let { c -> categories.find { it.first == c }?.second ?: "Категория" } ?: "Категории"
                    Text(catLabel, color = if (catActive) Color.White else mist, style = MaterialTheme.typography.labelMedium)
                    if (catActive) {
                        Spacer(Modifier.width(4.dp))
                        // The small close icon has its own click handler that clears the category.
                        Icon(Icons.Default.Close, "Сбросить категорию", tint = Color.White, modifier = Modifier.size(14.dp).clickable { category = null })
                    }
                }
            }
            // When on, only events whose onMap() returns true pass the filter.
            Surface(onClick = { mapOnly = !mapOnly }, shape = RoundedCornerShape(999.dp), color = if (mapOnly) Color(0x22C4A035) else Color.Transparent, border = BorderStroke(1.dp, if (mapOnly) Gold else line)) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Place, null, modifier = Modifier.size(14.dp), tint = if (mapOnly) Color.White else mist)
                    Spacer(Modifier.width(4.dp))
                    Text("На карте", color = if (mapOnly) Color.White else mist, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        // Sorting chips exist only on the active tab, matching the archive ignoring sort.
        if (tab == 0)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("Новые", "Рядом", "Важные").forEachIndexed { i, label ->
                val sel = sort == i
                // Choosing "Рядом" sets the sort and also runs the nearby action on every tap,
                // even if it is already selected.
                Surface(
                            onClick = {
                                sort = i
                                if (i == 1) nearbyAction()
                            },
                    shape = RoundedCornerShape(999.dp),
                    color = if (sel) Color(0x22C4A035) else Color.Transparent,
                    border = BorderStroke(1.dp, if (sel) Gold else line)
                ) {
                    Text(label, Modifier.padding(horizontal = 10.dp, vertical = 5.dp), color = if (sel) Color.White else mist, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        // The model's hint text appears only in the active tab under nearby sorting, and only when
        // it has visible characters.
        if (tab == 0 && sort == 1 && nearHint.isNotBlank()) {
            Text(nearHint, Modifier.padding(bottom = 6.dp), color = Gold, style = MaterialTheme.typography.labelMedium)
        }
        if (tab == 0) {
            AnimatedVisibility(visible = searchOpen) {
                // Input is cut to 80 characters on every change, so pasted text longer than that
                // is truncated.
                OutlinedTextField(
                    query,
                    { query = it.take(80) },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Search, null, tint = mist) },
                    placeholder = { Text("Поиск: тема, место, категория") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                )
            }
        } else OutlinedTextField(
            searchText,
            { searchText = it.take(80) },
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            singleLine = true,
            placeholder = { Text("Поиск по заголовку, тексту, району…", color = mist) },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = mist) },
            trailingIcon = {
                if (searchText.isNotEmpty()) {
                    // Clearing resets the debounced value too, so the archive list restores
                    // immediately instead of after 650 ms.
                    IconButton(onClick = { searchText = ""; searchDebounced = "" }) {
                        Icon(Icons.Default.Close, "Очистить", tint = mist)
                    }
                }
            }
        )
        // The target list changes whenever any filter value does, giving a cross-fade between
        // result sets; the content reads the current shown list rather than the target state.
        AnimatedContent(
            targetState = listOf(tab, filterIndex, sort, category, activeQuery, mapOnly),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "pulse-list"
        ) {
            if (shown.isEmpty()) {
            // The first matching branch wins, so the message names the most specific cause. For
            // example, an active-tab "Рядом" sort with a category selected shows the nearby
            // message, because that branch comes before the category check.
            when {
                events.isEmpty() -> EmptyState(Icons.Default.Satellite, "Переживаем непогоду", "Проверьте подключение или откройте другую вкладку.")
                tab == 1 && activeQuery.isNotEmpty() -> EmptyState(Icons.Default.History, "По запросу в архиве ничего нет", "Попробуйте короче или другое слово.")
                tab == 1 -> EmptyState(Icons.Default.History, "Архив пока пуст", "Завершённые события появятся здесь.")
                activeQuery.isNotEmpty() -> EmptyState(Icons.Default.Search, "По запросу ничего нет", "Попробуйте короче или другое слово.")
                sort == 1 -> EmptyState(Icons.Default.Place, "Рядом пока пусто", "Нужен старт не из «По городу».")
                category != null -> EmptyState(Icons.Default.Category, "В этой категории пусто", "Попробуйте другую категорию.")
                mapOnly -> EmptyState(Icons.Default.Layers, "Мало точек на карте", "Выключите фильтр «На карте» или перейдите во вкладку «Карта».")
                filterIndex != 0 -> EmptyState(Icons.Default.Info, "Ничего не найдено", "Измените фильтр или обновите ленту.")
                else -> EmptyState(Icons.Default.Whatshot, "Спокойно. Пока без событий", "Обновите ленту позже.")
            }
        } else {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(3.dp), contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 24.dp)) {
                // Rows are keyed by id, so ids must be unique within shown for LazyColumn; the
                // seen flag comes from the model's seenIds, and relevance and age appear only on
                // the active tab.
                items(shown, key = { it.id }) { EventRow(it, it.id in seenIds, model, darkTheme, showRelevance = tab == 0, showAge = tab == 0) { onEventClick(it) } }
                // The label shows how many remain: with 30 sorted items and 12 visible it reads
                // 18; after one tap 24 are visible and 6 remain; after another, 36 ≥ 30 hides the
                // row.
                if (canLoadMore) item {
                    Surface(
                        onClick = { visibleCount += 12 },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        shape = RoundedCornerShape(999.dp),
                        color = Color.Transparent,
                        border = BorderStroke(1.dp, line)
                    ) {
                        Text(
                            "Показать ещё (${sorted.size - visibleCount})",
                            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            color = mist,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
        }
        }
        // Picking any row in the dialog sets the category and closes it; the dismiss and "Закрыть"
        // actions close it without changing the filter.
        if (showDialog) {
            AlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    TextButton(onClick = { showDialog = false }) { Text("Закрыть") }
                },
                title = { Text("Фильтр по категории", style = MaterialTheme.typography.bodyMedium) },
                text = {
                    val selectedLabel = category?.let { categories.find { c -> c.first == it }?.second }
                    Column(Modifier.background(panel).border(1.dp, line, RoundedCornerShape(8.dp)).padding(8.dp), Arrangement.spacedBy(4.dp)) {
                        // The "Все" row clears the category and carries the check mark while no
                        // category is selected.
                        Row(
                            modifier = Modifier.clickable { category = null; showDialog = false },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("Все" + (if (category == null) " ✓" else ""), color = ink, style = MaterialTheme.typography.bodyMedium)
                        }
                        // One row per distinct category of the current tab; the selected one gets
                        // a check mark.
                        categories.forEach { (cat, label) ->
                            Row(
                                modifier = Modifier.clickable { category = cat; showDialog = false },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(label + (if (category == cat) " ✓" else ""), color = ink, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        // The reset link appears only when the selected category is found in the
                        // current tab's list.
                        if (selectedLabel != null) {
                            Spacer(Modifier.size(4.dp))
                            Text("✕ Сбросить", color = Gold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.clickable { category = null; showDialog = false })
                        }
                    }
                }
            )
        }
    }
}
