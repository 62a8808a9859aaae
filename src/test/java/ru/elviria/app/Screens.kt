package ru.elviria.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric

/**
 * Shared by the screen tests: the app as a returning user starts it (onboarding and consent done,
 * stubs/server as its server), pictures of the window and the texts on screen.
 */
fun ComposeTestRule.launchMain(prefs: Map<String, Any> = emptyMap()): ActivityScenario<MainActivity> {
    val edit = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("radar", Context.MODE_PRIVATE).edit()
        .putBoolean("onboard_done", true).putBoolean("privacy_ok", true)
    prefs.forEach { (k, v) ->
        when (v) {
            is Boolean -> edit.putBoolean(k, v)
            is Int -> edit.putInt(k, v)
            else -> edit.putString(k, v.toString())
        }
    }
    edit.commit()
    return startApp().also { waitForText("Карта") }
}

/** Starts MainActivity as Android does, stubs/server as the app's server. */
fun startApp(): ActivityScenario<MainActivity> {
    // AndroidViewModelFactory keeps the first test's Application in a static; without this reset
    // RadarModel would read and write an earlier test's settings.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    TestServer.use()
    startFirebase()
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * Makes the manifest's FirebaseInitProvider, which initialises FirebaseApp. Android makes a
 * manifest's providers before the app's onCreate; Robolectric only on first use (robolectric#8461).
 */
fun startFirebase() {
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "ru.elviria.app.firebaseinitprovider")
}

/** The first map view in a view tree (the stand-in map's plain View). */
fun findMapView(v: View): MapView? =
    v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMapView(g.getChildAt(it)) } }

/** The map tab's overflow menu (⋮, «Ещё»), then its item. */
fun ComposeTestRule.mapMenu(item: String) {
    onNodeWithContentDescription("Ещё").performClick()
    onNodeWithText(item).performClick()
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    waitForIdle()
}

/**
 * Opens the privacy policy through [open] until its text (loaded anew at each opening) shows, at
 * most three times, closing it with «ОК» in between. The test's recomposer resumes effects on an
 * unconfined dispatcher, so the dialog's load resumes and writes its text on the IO thread (on a
 * device: the main thread); now and then that write never recomposes the dialog, which stays at
 * «Загрузка...» even when frames are advanced.
 */
fun ComposeTestRule.openPrivacyText(open: () -> Unit) {
    val policy = File("stubs/server/data/privacy.txt").readText().trim()
    check((1..3).any {
        open()
        runCatching { waitForText(policy, 7_000) }.isSuccess.also { shown -> if (!shown) onNodeWithText("ОК").performClick() }
    }) { "the privacy policy never showed" }
}

/** Draws the window into target/NAME.png (needs @GraphicsMode(NATIVE) on the test class). */
fun snapshot(activity: Activity, name: String) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("wrote target/$name.png (${view.width}x${view.height})")
}

fun ComposeTestRule.printTexts(title: String) {
    val texts = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
    println("$title: " + texts.joinToString(" | "))
}
