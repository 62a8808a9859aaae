/*
 * Builds the app's main screen: a themed scaffold whose bottom bar switches between the favourites
 * screen, the driver screen and settings, each fed straight from RadarModel fields and method
 * references. Screen-local state lives in remember blocks: the selected tab, the settings, profile
 * and menu flags, and the onboarding step. Onboarding completion, privacy consent and pending app
 * updates come from model flows collected as state. Lifecycle hooks call softRefresh on every
 * start and loadCamera while a main tab is shown and the screen is started. Overlays stack in this
 * order: profile dialog, onboarding slides, privacy consent, then the update offer once both
 * first-run steps are done.
 */
package ru.elviria.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * Reading darkState.value inside the composition makes the whole theme recompose when the dark
 * flag changes. The same value is passed to the onboarding, consent and update overlays as
 * darkActive.
 */
@Composable
private fun RadarScreen(model: RadarModel, darkState: State<Boolean>) {
    MaterialTheme(
        colorScheme = if (darkState.value) DarkColors else LightColors,
        typography = RadarTypography,
    ) {
        // Only 0 and 1 are ever assigned. Settings is not a tab index: settingsOpen overrides the
        // tab, so the tab keeps its value while settings are shown and comes back when settings
        // are closed through the bar.
        var tab by remember { mutableIntStateOf(1) }  // 1 = водитель
        var settingsOpen by remember { mutableStateOf(false) }
        // профиль водителя (модалка)
        var profileOpen by remember { mutableStateOf(false) }
        // гамбургер-меню у иконки радара
        var menuOpen by remember { mutableStateOf(false) }
        // Both flags gate the first-run overlays and the update dialog below. Any change in their
        // flows recomposes this screen.
        val onboardDone by model.onboardDone.collectAsState()
        val privacyOk by model.privacyAccepted.collectAsState()
        // шаг онбординга; после последнего слайда или пропуска — согласие
        var onboardingStep by remember { mutableIntStateOf(0) }
        // Set true when the last slide is continued or onboarding is skipped. It hides the
        // onboarding overlay, shows consent, and is cleared once consent is accepted.
        var showOnboarding by remember { mutableStateOf(false) }

        // Мягкое обновление по возврату в приложение.
        val owner = LocalLifecycleOwner.current
        DisposableEffect(owner) {
            // LifecycleRegistry brings a newly added observer up to the current state. So if the
            // screen is already started, ON_START reaches softRefresh right after registration, as
            // well as after every return from the background.
            val obs = LifecycleEventObserver { _, ev ->
                if (ev == Lifecycle.Event.ON_START) model.softRefresh()
            }
            owner.lifecycle.addObserver(obs)
            // Removing the observer on dispose, or when the owner key changes, stops the old
            // observer from calling the model.
            onDispose { owner.lifecycle.removeObserver(obs) }
        }
        Scaffold(
            // Фон из темы.
            containerColor = MaterialTheme.colorScheme.background,
            bottomBar = {
                NavigationBar {
                    // A tab item counts as selected only while settings are closed. Pressing it
                    // closes settings before selecting the tab, so the highlight never sits on two
                    // items at once.
                    NavigationBarItem(selected = !settingsOpen && tab == 0,
                        onClick = { settingsOpen = false; tab = 0 },
                        icon = { Icon(Icons.Default.Star, contentDescription = "Избранное") },
                        label = { Text("Избранное") })
                    NavigationBarItem(selected = !settingsOpen && tab == 1,
                        onClick = { settingsOpen = false; tab = 1 },
                        icon = { Icon(Icons.Default.LocationOn, contentDescription = "Рядом") },
                        label = { Text("Водитель") })
                    NavigationBarItem(selected = settingsOpen,
                        onClick = { settingsOpen = true },
                        icon = { Icon(Icons.Default.Settings, contentDescription = "Настройки") },
                        label = { Text("Настройки") })
                }
            },
        ) { inner ->
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(inner),
            ) {
                // Settings replaces the tab content rather than adding a tab. availableVoices()
                // and regionText() are evaluated again on every recomposition of this branch.
                if (settingsOpen) {
                        SettingsScreen(
                            showPaint = model.showPaint,
                            onShowPaint = model::setShowPaint,
                            poiRadius = model.poiRadiusMeters,
                            onPoiRadius = model::setPoiRadius,
                            highAccuracy = model.highAccuracy,
                            onHighAccuracy = model::setHighAccuracy,
                            keepScreenOn = model.keepScreenOn,
                            onKeepScreenOn = model::setKeepScreenOn,
                            notifyHazards = model.notifyHazards,
                            onNotifyHazards = model::setNotifyHazards,
                            notifySegments = model.notifySegments,
                            onNotifySegments = model::setNotifySegments,
                            soundHazards = model.soundHazards,
                            onSoundHazards = model::setSoundHazards,
                            soundVoice = model.soundVoice,
                            onSoundVoice = model::setSoundVoice,
                            speechSpeed = model.speechSpeed,
                            onSpeechSpeed = model::setSpeechSpeed,
                            availableVoices = model.availableVoices(),
                            onTestVoice = model::testVoice,
                            regionText = model.regionText(),
                            profileCategories = model.profileCategories,
                            onToggleProfile = model::toggleProfile,
                            age18 = model.age18,
                            gender = model.gender,
                            onAge18 = model::setAge18,
                            onGender = model::setGender,
                        )
                } else when (tab) {
                    // Any tab value other than 0 falls through to the driver screen. That screen
                    // is also the default, since tab starts at 1.
                    0 -> IzbrannoeScreen(
                        error = model.error,
                        camAddr = model.camAddr,
                        watch = model.watch,
                        trail = model.trail,
                        placeName = model.placeName,
                        denseHistorySpeeches = model.denseHistorySpeeches,
                        silentAutoDrop = model.silentAutoDrop,
                        onSetWatch = model::setWatch,
                        onDeleteWatch = model::deleteWatch,
                        onDeleteTrail = model::deleteTrail,
                        onAddPlace = model::addPlace,
                        userPlaces = model.userPlaces,
                        onRemoveUserPlace = model::removeUserPlace,
                        homeSet = model.homeSet,
                        onSetHome = model::setHome,
                        homeLat = model.home?.first,
                        homeLon = model.home?.second,
                        presetTitle = model.presetKey?.let { model.currentLen() },
                    )
                    else -> RecipientScreen(
                        error = model.error,
                        camSpeed = model.camSpeed,
                        camAddr = model.camAddr,
                        watch = model.watch,
                        trail = model.trail,
                        userPlaces = model.userPlaces,
                        placeName = model.placeName,
                        displaySpeed = model.displaySpeed,
                        speedExceeded = model.speedExceeded,
                        commuteMode = model.commuteMode,
                        onSetWatch = model::setWatch,
                        onDeleteWatch = model::deleteWatch,
                        onDeleteTrail = model::deleteTrail,
                        onToggleRuler = model::toggleRuler,
                        assistState = model.assistState,
                        tunnelMode = model.tunnelMode,
                        userSpeed = model.userSpeed,
                        approaching = model.approaching,
                        onStartJourney = {},
                        onSetUserSpeed = model::setUserSpeed,
                        highAccuracy = model.highAccuracy,
                        onPreset = model::applyPreset,
                        presetKey = model.presetKey,
                        presetNames = model.presetNames,
                        onOpenMenu = { menuOpen = true },
                        onOpenProfile = { profileOpen = true },
                        age18 = model.age18,
                    )
                }

                // Opened only through the driver screen's onOpenMenu. Its single item closes the
                // menu and opens settings in one click.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("Настройки") },
                        onClick = { menuOpen = false; settingsOpen = true })
                }
            }
        }
        // На вкладках «Избранное» и «Водитель», пока экран запущен, обновляем камеру.
        LaunchedEffect(tab, settingsOpen, owner) {
            // Tab only ever holds 0 or 1 here, so focused is true for both and the load depends
            // only on settingsOpen. Changing tab, settingsOpen or owner cancels the running effect
            // and starts a new one.
            val focused = tab == 0 || tab == 1
            if (focused && !settingsOpen) {
                // The block starts each time the lifecycle reaches STARTED and is cancelled when
                // it drops below. One loadCamera call follows each start or re-key, after which
                // the coroutine waits 10 000 ms before the block ends.
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    model.loadCamera()
                    delay(10_000L)
                }
            }
        }

        // Drawn after the scaffold, so the dialog sits above it. Dismissing only clears
        // profileOpen.
        if (profileOpen) {
            ProfileDialog(
                model = model,
                onDismiss = { profileOpen = false },
            )
        }

        // первый запуск → онбординг; после последнего слайда или пропуска —
        // к согласию.
        if (!onboardDone && !showOnboarding) {
            // The step counts from 0. Continuing at steps 0 through 3 advances to the next slide.
            // Continuing at 4 (the fifth slide), or skipping at any step, hands over to consent,
            // so five presses of continue reach it.
            OnboardingOverlay(
                model = model,
                step = onboardingStep,
                darkActive = darkState.value,
                onContinue = {
                    if (onboardingStep >= 4) showOnboarding = true
                    else onboardingStep += 1
                },
                onSkip = { showOnboarding = true },
            )
        }

        // онбординг пройден → согласие с ПДн.
        if (showOnboarding || (onboardDone && !privacyOk)) {
            // Also shown without onboarding when onboarding was finished but consent is still
            // missing. Accepting records consent, then finishes onboarding, then clears the local
            // flag.
            PrivacyConsent(
                model = model,
                darkActive = darkState.value,
                onAccept = {
                    model.acceptPrivacy()
                    model.finishOnboarding()
                    showOnboarding = false
                },
            )
        }

        // обновление приложения предлагаем только после онбординга и согласия
        val appUpdate by model.appUpdate.collectAsState()
        // takeIf drops a pending update until both first-run flags are true. Dismissing passes the
        // offered versionCode to the model.
        appUpdate?.takeIf { onboardDone && privacyOk }?.let { upd ->
            UpdateDialog(
                model = model,
                darkActive = darkState.value,
                update = upd,
                onDismiss = { model.dismissAppUpdate(upd.versionCode) },
            )
        }
    }
}
