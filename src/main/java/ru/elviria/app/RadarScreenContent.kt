/*
 * Builds the app's main screen: a themed scaffold whose bottom bar switches between the pulse,
 * map and notifications tabs (RadarScreenBottomBarLambda), over the body that draws the map and
 * the tab, settings and support overlays (RadarScreenBody). Screen-local state lives in remember
 * blocks: the selected tab, the settings, support and profile flags, and the onboarding step.
 * Onboarding completion, privacy consent and pending app updates come from model flows collected
 * as state. A lifecycle hook calls softRefresh on every start. Overlays stack in this order:
 * profile dialog, onboarding slides, privacy consent, then the update offer once both first-run
 * steps are done.
 */
package ru.elviria.app

import androidx.compose.runtime.setValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Reading darkState.value inside the composition makes the whole theme recompose when the dark
 * flag changes. The same value is passed to the onboarding, consent and update overlays as
 * dark.
 */
@Composable
fun RadarScreenContent(isDark: Boolean, model: RadarModel) {
    val darkState = rememberUpdatedState(isDark)
    MaterialTheme(
        colorScheme = if (darkState.value) DarkColors else LightColors,
        typography = RadarTypography,
    ) {
        // 0 = pulse, 1 = map, 2 = notifications. Settings is not a tab index: settingsOpen
        // overrides the tab, so the tab keeps its value while settings are shown and comes back
        // when settings are closed through the bar.
        val tab = remember { mutableIntStateOf(1) }  // 1 = карта
        val settingsOpen = remember { mutableStateOf(false) }
        val supportOpen = remember { mutableStateOf(false) }
        // профиль (модалка)
        val profileOpen = remember { mutableStateOf(false) }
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
        // And every 30 seconds while the main screen is shown; leaving it cancels the loop.
        LaunchedEffect(model) { softRefreshLoop(model) }
        Scaffold(
            // Фон из темы.
            containerColor = MaterialTheme.colorScheme.background,
            bottomBar = { RadarScreenBottomBarLambda(settingsOpen, tab, darkState)() },
        ) { inner ->
            RadarScreenBody(inner, model, tab, settingsOpen, supportOpen, profileOpen)
        }

        // Drawn after the scaffold, so the dialog sits above it. Dismissing only clears
        // profileOpen.
        if (profileOpen.value) {
            ProfileDialog(
                model = model,
                onClose = { profileOpen.value = false },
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
                dark = darkState.value,
                onNext = {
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
                dark = darkState.value,
                onContinue = {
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
                dark = darkState.value,
                info = upd,
                onClose = { model.dismissAppUpdate(upd.versionCode) },
            )
        }
    }
}
