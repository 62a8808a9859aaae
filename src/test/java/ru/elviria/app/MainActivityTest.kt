/*
 * Two starts of MainActivity. The first walks onboarding and consent to the main tabs, saving
 * snapshots and printing the on-screen texts. The second makes the window refuse its first content
 * view, which leads to the activity's fallback screen and its crash report. RefusingWindow is a
 * Robolectric shadow enabled only for that second test through @Config; it fails exactly once, so
 * the fallback content can then be set.
 */
package ru.elviria.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPhoneWindow
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The start as Android makes it: RadarApp, then MainActivity, with stubs/server as the app's
 * server. The first test is the README's start command: it writes target/start.png (the first
 * screen, the onboarding) and prints the texts on screen, then taps through onboarding and consent
 * to the main screen (target/main.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MainActivityTest {
    /**
     * The rule launches nothing; the scenarios start the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsOnboardingThenConsentThenMainScreen() {
        startApp().use { scenario ->
            println("server: " + TestServer.url)
            // Waits up to 20 s for the welcome text, since the first screen appears only once the
            // start has finished.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Добро пожаловать").fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            scenario.onActivity { snapshot(it, "start") }
            compose.printTexts("first screen")

            // Four «Далее» taps and then «Готово» walk all five onboarding steps.
            repeat(4) { compose.onNodeWithText("Далее").performClick() }
            compose.onNodeWithText("Готово").performClick()
            // Accepting is disabled until the consent checkbox is ticked.
            compose.onNodeWithText("ПРИНЯТЬ").assertIsNotEnabled()
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("ПРИНЯТЬ").performClick()
            compose.waitForIdle()

            compose.onNodeWithText("Добро пожаловать").assertDoesNotExist()
            compose.onNodeWithText("Перед началом работы").assertDoesNotExist()
            // The three tab labels confirm the main screen is showing.
            listOf("Пульс", "Карта", "Уведомления").forEach { compose.onNodeWithText(it).assertExists() }
            scenario.onActivity { snapshot(it, "main") }
            compose.printTexts("main screen")
        }
    }

    @Test
    @Config(shadows = [RefusingWindow::class])
    fun failingSetContentFallsBackToSafeModeAndWritesCrashReport() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Не удалось запустить приложение").assertExists()
            val report = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "last_crash.txt").readText()
            // The report holds the app's version line, with the same 1.0.6 that the update offer
            // names as installed, and the message of the exception thrown by RefusingWindow.
            assertTrue(report.contains("version=1.0.6 (29)") && report.contains("window refused the content"))
        }
    }
}

/** The activity's window refuses its first content view, so the first setContent fails. */
@Implements(className = "com.android.internal.policy.PhoneWindow", isInAndroidSdk = false)
class RefusingWindow : ShadowPhoneWindow() {
    /**
     * Robolectric creates one shadow per window, so the flag makes only that window's first
     * setContentView fail.
     */
    private var refused = false

    @Implementation
    fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        if (!refused) {
            refused = true
            // The first call throws, so the first setContent fails.
            throw IllegalStateException("window refused the content")
        }
        // Later calls go through the reflector's direct accessor to PhoneWindow's own method,
        // bypassing this shadow so it does not call itself again.
        reflector(PhoneWindowDirect::class.java, realWindow).setContentView(view, params)
    }

    /**
     * direct = true makes the reflector call the real class's method rather than whatever shadow
     * is installed for it.
     */
    @ForType(className = "com.android.internal.policy.PhoneWindow", direct = true)
    interface PhoneWindowDirect {
        fun setContentView(view: View, params: ViewGroup.LayoutParams)
    }
}
