/*
 * Draws the main map screen: a city map with event markers, a header bar, a status pill, a filter
 * row, a "pulse" feed sheet, bottom sheets for a selected event or place, and several dialogs.
 * Almost all data comes from RadarModel flows collected as Compose state, so any flow change
 * recomposes the screen. User actions are written back through model methods such as select,
 * setShowBus and refresh. Purely visual state, like which sheet or dialog is open, lives in
 * remembered local variables, and several handlers close one sheet before opening another so only
 * one bottom panel shows at a time. On each resume, and on each city change, the model is asked to
 * refresh.
 */
package ru.elviria.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DirectionsBus
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import org.maplibre.android.geometry.LatLng

/**
 * Shared palette. The panel, line and muted colours are chosen per theme from these pairs further
 * down, so the light and dark variants must stay paired.
 */
private val Ink = Color(0xFF12161B)
private val PaperPanel = Color(0xF2FFFCF7)
private val DarkPanel = Color(0xF2161C22)
private val LineLight = Color(0x331A1F24)
private val LineDark = Color(0x33FFFFFF)
private val Gold = Color(0xFFC4A035)
private val Alert = Color(0xFFC45C45)
private val MistLight = Color(0xFF5A6168)
private val MistDark = Color(0xFF9AA7B5)

/**
 * Screen body. When interactive is false, a transparent overlay swallows all taps on the map and
 * its panels. The three action callbacks are fired, in order, by the refresh, search and settings
 * items of the overflow menu.
 */
@Composable
private fun MapTab(
    model: RadarModel,
    modifier: Modifier,
    interactive: Boolean = true,
    onFirstAction: () -> Unit = {},
    onSecondAction: () -> Unit = {},
    onThirdAction: () -> Unit = {},
) {
    // Each collected flow is read during composition, so a new value from any of them recomposes
    // this whole function.
    val status by model.status.collectAsState()
    val progress by model.progress.collectAsState()
    val places by model.places.collectAsState()
    val style by model.styleFile.collectAsState()
    val selected by model.selected.collectAsState()
    val weather by model.weather.collectAsState()
    val chip by model.chip.collectAsState()
    val showBus by model.showBus.collectAsState()
    val hiddenRoutes by model.hiddenRoutes.collectAsState()
    val hiddenDistricts by model.hiddenDistricts.collectAsState()
    val showAreas by model.showAreas.collectAsState()
    val showNewsAreas by model.showNewsAreas.collectAsState()
    val roadMarkStyle by model.roadMarkStyle.collectAsState()
    val sortNear by model.sortNear.collectAsState()
    val userHere by model.userHere.collectAsState()
    val userFly by model.userFly.collectAsState()
    val nearHint by model.nearHint.collectAsState()
    val seenIds by model.seenIds.collectAsState()
    val districts by model.districtsJson.collectAsState()
    val transitJson by model.transitJson.collectAsState()
    val darkTheme by model.darkTheme.collectAsState()
    val hideViewed by model.hideViewed.collectAsState()
    val events by model.events.collectAsState()
    val hiddenIds by model.hiddenIds.collectAsState()
    val cityName by model.cityName.collectAsState()
    val cities by model.cities.collectAsState()
    val citySlug by model.citySlug.collectAsState()
    val cityCenter by model.cityCenter.collectAsState()
    val cityBbox by model.cityBbox.collectAsState()
    // The lambda takes no arguments and reads the model directly, so only the listed keys cause a
    // recompute; an input missing from the keys would leave the list stale until some listed key
    // changes.
    val filtered = remember(events, citySlug, chip, hideViewed, hiddenIds, seenIds, sortNear, userHere, places) {
        model.filteredEvents()
    }
    // The selected feed tab only narrows the list shown in the pulse sheet; the map, the nearest
    // chip and the pulse chip count all use the unnarrowed filtered list.
    val feedTab by model.feedTab.collectAsState()
    // Tab 1 keeps only citizen reports, tab 2 only the other sources.
    val feed = when (feedTab) {
        1 -> filtered.filter { it.fromCitizen }
        2 -> filtered.filter { !it.fromCitizen }
        else -> filtered
    }
    // Shown as the subtitle of the place sheet, falling back to the city name when null.
    val addressInfo by model.addressInfo.collectAsState()
    // A non-null point opens PlaceDialog for saving a new place there; clearing it closes the
    // dialog.
    var pickedLatLng by remember { mutableStateOf<LatLng?>(null) }
    // Latitude, longitude and name of a tapped place; non-null shows the place sheet and moves the
    // locate button up.
    var selectedPlace by remember { mutableStateOf<Triple<Double, Double, String>?>(null) }
    var showCityPicker by remember { mutableStateOf(false) }
    var showFilters by remember { mutableStateOf(false) }
    var showPulse by remember { mutableStateOf(false) }
    // Base height of the pulse sheet; the sheet doubles it when expanded, and the locate button
    // offset is derived from it.
    var pulseHeight by remember { mutableStateOf(240.dp) }
    var pulseExpanded by remember { mutableStateOf(false) }
    // Passed to CityMap; only its changes matter here, since the locate button just increments it
    // on every tap.
    var locateTick by remember { mutableIntStateOf(0) }
    var showDetails by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showCityInfo by remember { mutableStateOf(false) }
    var showWeatherAlerts by remember { mutableStateOf(false) }
    var showHazards by remember { mutableStateOf(false) }
    // Title and event list for the district history dialog; null keeps that dialog closed.
    var houseNews by remember { mutableStateOf<Pair<String, List<EventItem>>?>(null) }
    // Set by the nearby action's callback and cleared whenever a place on the map is tapped.
    var nearbyRequested by remember { mutableStateOf(false) }
    var showResetDialog by remember { mutableStateOf(false) }
    val citySources by model.citySources.collectAsState()
    val cityRegionName by model.cityRegionName.collectAsState()
    val cityOwner = LocalLifecycleOwner.current
    // Keyed on the selected id, so picking a different event or clearing the selection collapses
    // the title again, and each event sheet opens with a one-line title.
    LaunchedEffect(selected?.id) { showDetails = false }
    // The effect restarts when the city or lifecycle owner changes. repeatOnLifecycle runs refresh
    // each time the screen reaches RESUMED and cancels the run when it drops below, so coming back
    // from the background refreshes the feed and a city switch starts a fresh loop for the new
    // city.
    LaunchedEffect(citySlug, cityOwner) {
        cityOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) { model.refresh() }
    }
    val context = LocalContext.current
    val pulseEvents by model.pulseEvents.collectAsState()
    // Builds the click handler used by the location button in the filter row; its callback marks
    // that a nearby request was made.
    val nearbyAction = rememberNearbyAction(model) { nearbyRequested = true }
    // Theme-dependent colours reused by every panel below.
    val panel = if (darkTheme) DarkPanel else PaperPanel
    val line = if (darkTheme) LineDark else LineLight
    val muted = if (darkTheme) MistDark else MistLight
    val ink = if (darkTheme) Color(0xFFE8EDF2) else Ink
    // Children are stacked in order, with later ones drawn on top: the map, the top gradient, the
    // header column, the locate button, the event and place sheets, and last the optional
    // touch-blocking overlay.
    Box(modifier.fillMaxSize()) {
        // Arguments are positional, so their order must match CityMap's parameters. The four
        // trailing lambdas handle, in order, an event marker id, a district id, a named place with
        // coordinates, and a bare map point.
        CityMap(
            style,
            cityCenter,
            cityBbox,
            darkTheme,
            false,
            districts,
            transitJson,
            filtered,
            seenIds,
            places,
            showAreas,
            showNewsAreas,
            roadMarkStyle,
            showBus,
            hiddenRoutes,
            hiddenDistricts,
            userHere,
            userFly,
            selected,
            locateTick,
            { id ->
                model.select(model.events.value.firstOrNull { event -> event.id == id })
                // The id is looked up in the full model.events list rather than the filtered one,
                // and an unknown id selects null. The pulse and place sheets then close so only
                // the event sheet shows.
                showPulse = false
                selectedPlace = null
            },
            { districtId ->
                showPulse = false
                // Before the district dialog opens, every bottom panel is cleared; the dialog gets
                // only the district's events taken from the filtered list.
                selectedPlace = null
                model.select(null)
                houseNews = districtNewsFor(districts, districtId, filtered)
            },
            { lat, lng, name ->
                nearbyRequested = false
                // Tapping a place clears any selected event, so the place sheet replaces the event
                // sheet instead of stacking with it.
                selectedPlace = Triple(lat, lng, name)
                model.select(null)
            },
            { latLng ->
                pickedLatLng = latLng
                // A picked point opens PlaceDialog and hides the place sheet.
                selectedPlace = null
            },
            Modifier.fillMaxSize(),
        )
        // A fixed 110dp vertical fade behind the status bar and header, tinted per theme and
        // fading to transparent, so the header stays readable over busy map areas.
        Box(
            Modifier.fillMaxWidth().height(110.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(if (darkTheme) 0xAA0E1216 else 0xAAF4F1EA),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
        // The banner reports whether it is expanded; the gap below it then animates between 6dp
        // and 10dp over 280ms.
        var headerExpanded by remember { mutableStateOf(false) }
        val hazardAlerts by model.hazardAlerts.collectAsState()
        val itemSpacing by animateDpAsState(
            targetValue = if (headerExpanded) 10.dp else 6.dp,
            animationSpec = tween(280, easing = FastOutSlowInEasing),
            label = "header-gap",
        )
        // statusBarsPadding keeps the whole header column below the system status bar.
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            YandexTopBanner(
                dark = darkTheme,
                onExpandedChange = { expanded -> headerExpanded = expanded },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(top = 4.dp),
            )
            // The alert pill exists only while there are hazard alerts, expanding in and shrinking
            // out vertically. A tap passes the first alert to the model; firstOrNull yields null
            // only if the list emptied before the click.
            AnimatedVisibility(
                visible = hazardAlerts.isNotEmpty(),
                enter = expandVertically(tween(320, easing = FastOutSlowInEasing)) + fadeIn(tween(280, easing = FastOutSlowInEasing)),
                exit = shrinkVertically(tween(260, easing = FastOutSlowInEasing)) + fadeOut(tween(200)),
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    shape = RoundedCornerShape(999.dp),
                    color = Color(if (darkTheme) 0xEE2B141D else 0xEEFFF1F1),
                    border = BorderStroke(1.5.dp, Alert),
                    onClick = {
                        val firstAlert = hazardAlerts.firstOrNull()
                        model.showHazardAlert(firstAlert)
                    },
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(10.dp).clip(CircleShape).background(Alert))
                        Text(
                            text = "Дорожные алерты: ${hazardAlerts.size}",
                            color = if (darkTheme) Color(0xFFE8EDF2) else Ink,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Header bar: city name, info, optional weather and hazard icons, the filter toggle
            // and the overflow menu. Its top padding follows the animated banner gap.
            Surface(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .padding(top = itemSpacing, bottom = 4.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = panel,
                border = BorderStroke(1.dp, line),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping the city name opens the picker only when there is at least one city
                    // to choose from.
                    Text(
                        cityName,
                        modifier = Modifier.weight(1f).clickable(enabled = cities.isNotEmpty()) { showCityPicker = true },
                        color = ink,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconButton(onClick = { showCityInfo = true }) {
                        Icon(Icons.Rounded.Info, contentDescription = null, tint = muted)
                    }
                    // The weather icon appears only once weather data exists; the hazard icon
                    // likewise needs a non-empty alert list.
                    if (weather != null) {
                        IconButton(onClick = { showWeatherAlerts = true }) {
                            Icon(Icons.Rounded.Notifications, contentDescription = null, tint = muted)
                        }
                    }
                    if (hazardAlerts.isNotEmpty()) {
                        IconButton(onClick = { showHazards = true }) {
                            Icon(Icons.Rounded.Warning, contentDescription = null, tint = Alert)
                        }
                    }
                    // Toggles the filter row; the gold tint shows that the row is open.
                    IconButton(onClick = { showFilters = !showFilters }) {
                        Icon(Icons.Rounded.Menu, contentDescription = null, tint = if (showFilters) Gold else muted)
                    }
                    Box {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Rounded.MoreVert, contentDescription = null, tint = muted)
                        }
                        // Each item closes the menu before running its callback, so the menu never
                        // stays open over whatever the callback shows.
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            DropdownMenuItem(
                                text = { Icon(Icons.Rounded.Refresh, contentDescription = null, tint = ink) },
                                onClick = {
                                    showMenu = false
                                    onFirstAction()
                                },
                            )
                            DropdownMenuItem(
                                text = { Icon(Icons.Rounded.Search, contentDescription = null, tint = ink) },
                                onClick = {
                                    showMenu = false
                                    onSecondAction()
                                },
                            )
                            DropdownMenuItem(
                                text = { Icon(Icons.Rounded.Settings, contentDescription = null, tint = ink) },
                                onClick = {
                                    showMenu = false
                                    onThirdAction()
                                },
                            )
                        }
                    }
                }
            }
            // Status text is classified by case-insensitive substring matching. For example, a
            // status containing "не удалось" counts as an error and gets a red border and text,
            // while one containing "Обновляем" counts as an update with a gold border. Text
            // matching neither list is never shown in the pill.
            val statusText = status
            val isError = statusText.contains("ошиб", true) ||
                statusText.contains("сбой", true) ||
                statusText.contains("не удалось", true) ||
                statusText.contains("failed", true) ||
                statusText.contains("ответил", true) ||
                statusText.contains("нет связи", true) ||
                statusText.contains("не скачал", true)
            val isUpdate = statusText.contains("Обновляем", true) ||
                statusText.contains("Лента обновлена", true)
            // The pill hides while progress is non-null because the progress bar is shown instead,
            // and blank text never shows.
            val showWaiting = statusText.isNotBlank() && progress == null && (isError || isUpdate)
            if (showWaiting) {
                val waitingColor = Color(if (darkTheme) 0xFF1C242C else 0xFFFFFCF7)
                Row(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .widthIn(max = 320.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .border(1.5.dp, if (isError) Alert else Gold, RoundedCornerShape(999.dp))
                        .background(waitingColor)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner appears only for the in-progress phrase, not for the
                    // finished-update phrase that also makes isUpdate true.
                    if (statusText.contains("Обновляем", true)) {
                        CircularProgressIndicator(Modifier.size(14.dp), color = Gold, strokeWidth = 2.dp)
                    }
                    Text(
                        statusText,
                        color = if (isError) Alert else ink,
                        style = MaterialTheme.typography.labelLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            // The fallback to 0f is needed because the lambda reads the delegated state again and
            // the compiler cannot smart-cast it to non-null.
            if (progress != null) {
                LinearProgressIndicator(
                    progress = { progress ?: 0f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp)
                        .height(2.dp)
                        .clip(RoundedCornerShape(1.dp)),
                    color = Gold,
                    trackColor = line,
                )
            }
            // Filter row, shown only while toggled from the header. Each button writes the negated
            // flag through a model setter, and the gold tint is read back from the collected
            // state, so the icons always reflect the model rather than a local copy.
            AnimatedVisibility(visible = showFilters) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = if (darkTheme) DarkPanel else PaperPanel,
                    border = BorderStroke(1.dp, if (darkTheme) LineDark else LineLight),
                ) {
                    Row(
                        Modifier.padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(onClick = { model.setShowBus(!showBus) }) {
                            Icon(Icons.Rounded.DirectionsBus, contentDescription = null, tint = if (showBus) Gold else MistLight)
                        }
                        IconButton(onClick = { model.setShowAreas(!showAreas) }) {
                            Icon(Icons.Rounded.Layers, contentDescription = null, tint = if (showAreas) Gold else MistLight)
                        }
                        IconButton(onClick = { model.setHideViewed(!hideViewed) }) {
                            Icon(Icons.Rounded.VisibilityOff, contentDescription = null, tint = if (hideViewed) Gold else MistLight)
                        }
                        // Uses the remembered nearby action instead of toggling sortNear directly;
                        // the icon's tint still follows sortNear.
                        IconButton(onClick = nearbyAction) {
                            Icon(Icons.Rounded.LocationOn, contentDescription = null, tint = if (sortNear) Gold else MistLight)
                        }
                        // The delete button only opens a confirmation; clearing seen events
                        // happens in the dialog's confirm handler.
                        IconButton(onClick = { showResetDialog = true }) {
                            Icon(Icons.Rounded.Delete, contentDescription = null, tint = Alert)
                        }
                    }
                }
            }
            // Takes all remaining height so the chip row and the pulse sheet sit at the bottom of
            // the column.
            Spacer(Modifier.weight(1f))
            // The chip row appears only when neither the pulse sheet nor the event sheet is open.
            if (!showPulse && selected == null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val pos = userHere
                    // Nearest event with a finite distance to the user; only when sorting by distance.
                    val near = if (pos != null && sortNear) {
                        filtered
                            .map { event -> event to distanceToAnchor(event, pos.first, pos.second) }
                            .filter { it.second.isFinite() }
                            .minByOrNull { it.second }
                    } else {
                        null
                    }
                    // Fallback is the filtered event with the greatest happenedAt in that value's
                    // natural ordering; it is null only when the filtered list is empty.
                    val fallback = filtered.maxByOrNull(EventItem::happenedAt)
                    // Example: with sortNear on and events 350m and 1200m away, the 350m one is
                    // chosen and labelled "Рядом" with its distance. With sortNear off, or no
                    // finite distances, the freshest event is chosen and labelled "Свежее".
                    val nearest = near?.first ?: fallback
                    val nearbyLabel = when {
                        // A null category leaves the label ending in the separator followed by an
                        // empty string.
                        near != null -> "Рядом · ${formatMeters(near.second)} · ${nearest?.categoryLabel ?: ""}"
                        else -> "Свежее · ${nearest?.categoryLabel ?: ""}"
                    }
                    // Copied into a local val so it can be smart-cast to non-null and captured
                    // safely by the click lambda.
                    val openNearest = nearest
                    if (openNearest != null) {
                        Surface(
                            onClick = { model.select(openNearest) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(999.dp),
                            border = BorderStroke(1.dp, line),
                            color = panel,
                        ) {
                            Row(
                                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                MapPin(openNearest.source, size = 11.dp)
                                Text(
                                    nearbyLabel,
                                    color = ink,
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    // The pulse chip is always shown in this row and counts the full filtered
                    // list; tapping it opens the sheet.
                    Surface(
                        onClick = { showPulse = true },
                        shape = RoundedCornerShape(999.dp),
                        border = BorderStroke(1.dp, line),
                        color = panel,
                    ) {
                        Row(
                            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Rounded.NewReleases, contentDescription = null, tint = Gold, modifier = Modifier.size(16.dp))
                            Text(
                                "Пульс · ${filtered.size}",
                                color = ink,
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            // The sheet slides by a third of its own height while fading, in both directions.
            AnimatedVisibility(
                visible = showPulse,
                enter = slideInVertically { it / 3 } + fadeIn(),
                exit = slideOutVertically { it / 3 } + fadeOut(),
            ) {
                // Tapping the title toggles between the base height and double it, for example
                // 240dp and 480dp.
                Surface(
                    modifier = Modifier.fillMaxWidth().height(if (pulseExpanded) pulseHeight * 2 else pulseHeight),
                    shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
                    color = panel,
                    border = BorderStroke(1.dp, line),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // This count comes from the tab-narrowed feed, so it can be smaller
                            // than the chip's count when a feed tab is set.
                            Text(
                                "Пульс · ${feed.size}",
                                modifier = Modifier.weight(1f).clickable { pulseExpanded = !pulseExpanded },
                                color = ink,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            IconButton(onClick = { showPulse = false }) {
                                Icon(Icons.Rounded.Close, contentDescription = null, tint = muted)
                            }
                        }
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Rows are keyed by event id so they keep their identity when the list
                            // changes; LazyColumn throws if two items share a key, so ids in feed
                            // must be unique.
                            items(feed, key = { it.id }) { event ->
                                Text(
                                    event.categoryLabel.orEmpty(),
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // Selecting from the list closes the sheet, which lets the
                                        // event sheet and chip logic take over.
                                        model.select(event)
                                        showPulse = false
                                    },
                                    color = if (event.id in seenIds) muted else ink,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Keeps the locate button above whichever sheet is open.
        val fabBottom = if (selected == null && selectedPlace == null) {
            // Worked numbers: with no selection and the pulse open at 240dp, the button sits 260dp
            // up; with nothing open it sits 72dp up.
            if (showPulse) pulseHeight + 20.dp else 72.dp
        } else {
            // A fixed 176dp clears either the event sheet or the place sheet.
            176.dp
        }
        // Each tap bumps locateTick, which is the only signal passed to the map for recentring.
        Surface(
            onClick = { locateTick++ },
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = fabBottom),
            shape = CircleShape,
            color = panel,
            shadowElevation = 6.dp,
            border = BorderStroke(1.dp, line),
        ) {
            Icon(
                Icons.Rounded.MyLocation,
                contentDescription = null,
                tint = Gold,
                modifier = Modifier.padding(12.dp).size(22.dp),
            )
        }
        // Event sheet, anchored to the bottom and sliding by its full height.
        AnimatedVisibility(
            visible = selected != null,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // During the exit animation selected is already null, so the content returns early
            // instead of reading a missing event.
            val event = selected ?: return@AnimatedVisibility
            Surface(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                shape = RoundedCornerShape(18.dp),
                color = panel,
                border = BorderStroke(1.dp, line),
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MapPin(event.source, size = 11.dp)
                        Text(
                            event.categoryLabel.orEmpty(),
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp).clickable { showDetails = !showDetails },
                            color = if (event.id in seenIds) muted else ink,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            maxLines = if (showDetails) Int.MAX_VALUE else 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Clearing the selection starts the exit animation and lets the chip row
                        // reappear.
                        IconButton(onClick = { model.select(null) }) {
                            Icon(Icons.Rounded.Close, contentDescription = null, tint = muted)
                        }
                    }
                    Text(event.happenedAt, color = muted, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        AnimatedVisibility(
            visible = selectedPlace != null,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // Same early return as the event sheet, for the place sheet's exit animation.
            val place = selectedPlace ?: return@AnimatedVisibility
            Surface(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                shape = RoundedCornerShape(18.dp),
                color = panel,
                border = BorderStroke(1.dp, line),
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            place.third,
                            modifier = Modifier.weight(1f),
                            color = ink,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        IconButton(onClick = { selectedPlace = null }) {
                            Icon(Icons.Rounded.Close, contentDescription = null, tint = muted)
                        }
                    }
                    // Uses the address text when the model has it, otherwise the current city
                    // name.
                    Text(addressInfo?.toString() ?: cityName, color = muted, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        // When not interactive, a full-size clickable with no indication is drawn last and
        // consumes every tap on the map and panels; the dialogs below sit outside this Box, but
        // they can only be opened from inside it.
        if (!interactive) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
            )
        }
    }
    // The dialog opens with a 400 radius; on save the place is stored at the picked coordinates
    // and the dialog closes. Dismissing just clears the point.
    pickedLatLng?.let { latLng ->
        PlaceDialog(
            radius = 400,
            onDismiss = { pickedLatLng = null },
            onSave = { name, radius, kind ->
                model.addPlace(name, latLng.latitude, latLng.longitude, radius, kind)
                pickedLatLng = null
            },
        )
    }
    // Both buttons close the dialog; only the confirm button also clears the seen set, which makes
    // every event render as unread again.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.clearSeen()
                        showResetDialog = false
                    },
                ) { Text("Сбросить") }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) { Text("Отмена") }
            },
            title = { Text("Сбросить просмотренные?") },
            text = { Text("Все новости снова станут непрочитанными.") },
        )
    }
    // Pinned cities are collected only while the picker is open. The ordered list is recomputed
    // when the city list or the pins change, since citiesOrdered reads the model directly. The
    // positional callbacks select a city, toggle a pin and dismiss.
    if (showCityPicker) {
        val pinnedCities by model.pinnedCities.collectAsState()
        val orderedCities = remember(cities, pinnedCities) { model.citiesOrdered() }
        CityPickerDialog(
            orderedCities,
            citySlug,
            pinnedCities,
            { model.selectCity(it) },
            { model.togglePinCity(it) },
            { showCityPicker = false },
            darkTheme,
        )
    }
    // Shows the city's name, region and sources; closing only resets the flag.
    if (showCityInfo) {
        CityInfoDialog(cityName, cityRegionName, citySources, darkTheme, { showCityInfo = false })
    }
    // Weather notes are taken from the pulse events, sorted newest first by happenedAt and capped
    // at 12, and recomputed only when that list changes. Choosing a note closes the dialog, then
    // selects the event on the map.
    if (showWeatherAlerts) {
        val weatherPulse by model.pulseEvents.collectAsState()
        val weatherNotes = remember(weatherPulse) {
            weatherPulse.filter { isWeatherCommunityNote(it) }.sortedByDescending { it.happenedAt }.take(12)
        }
        WeatherAlertsDialog(
            cityName,
            weather,
            weatherNotes,
            darkTheme,
            { event ->
                showWeatherAlerts = false
                model.select(event)
            },
            { showWeatherAlerts = false },
        )
    }
    // Hazard history is collected only while its dialog is shown.
    if (showHazards) {
        val hazardHistory by model.hazardHistory.collectAsState()
        HazardHistoryDialog(cityName, hazardHistory, darkTheme, { showHazards = false })
    }
    // Choosing an event from the district history closes the dialog and the pulse sheet first, so
    // the event sheet is the only bottom panel left.
    houseNews?.let { (title, news) ->
        HouseNewsHistoryDialog(
            title,
            news,
            darkTheme,
            { event ->
                houseNews = null
                showPulse = false
                model.select(event)
            },
            { houseNews = null },
            "Новости по этому району",
        )
    }
}
