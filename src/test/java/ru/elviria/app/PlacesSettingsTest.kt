/*
 * Tests the notifications tab, settings and profile end to end under Robolectric. open launches
 * MainActivity with preset prefs and navigates to the target screen. Tests then tap rows and
 * switches and check three things: the "radar" SharedPreferences, the device record TestServer
 * received, and pixels drawn from the window. Each test closes its scenario through use.
 */
package ru.elviria.app

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/**
 * The notifications tab, settings and profile as the app builds them, against stubs/server: what
 * a tap changes in the "radar" settings and what reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class PlacesSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Getters, so every read sees the prefs and device id as they are now. deviceId fails if the
     * app has not written "device" yet.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("radar", Context.MODE_PRIVATE)
    private val deviceId get() = prefs.getString("device", null)!!

    /** Starts past the update offer, then opens the bottom bar's tab or an item of the map's overflow menu. */
    private fun open(target: String, prefs: Map<String, Any> = emptyMap()): ActivityScenario<MainActivity> =
        compose.launchMain(prefs + ("update_dismissed_code" to 30)).also {
            // Only "Уведомления" is a bottom-bar tab; every other target is opened through the
            // map's overflow menu.
            if (target == "Уведомления") compose.onNodeWithText(target).performClick() else compose.mapMenu(target)
            compose.waitForIdle()
        }

    /** The switch on the same row as this text. */
    private fun switchBeside(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.let { row ->
        compose.onNode(isToggleable() and SemanticsMatcher("beside $text") { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top })
    }

    /**
     * Waits for an exact == match, so the value's type must match the server record, such as
     * Boolean false rather than "false".
     */
    private fun sent(key: String, value: Any) =
        compose.waitUntil(10_000) { TestServer.server.device(deviceId)?.get(key) == value }

    private fun pixel(scenario: ActivityScenario<MainActivity>, x: Float, y: Float): Int {
        // A var, because the value is produced inside the onActivity lambda, which cannot return
        // it.
        var color = 0
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Draws the whole decor view into an ARGB bitmap. getPixel returns ARGB at the
            // truncated pixel coordinates.
            view.draw(Canvas(bitmap))
            color = bitmap.getPixel(x.toInt(), y.toInt())
        }
        return color
    }

    @Test
    fun notifyHintsScopeKindsAndCategoriesAreKeptAndSent() {
        open("Уведомления").use {
            // The background-work hints are absent here because the manufacturer is not set as in
            // the MIUI test.
            compose.onNodeWithText("Работа в фоне").assertDoesNotExist()
            switchBeside("Подсказки на карте").performClick()
            compose.waitForIdle()
            // Turning hints off stores "off" and hides the news-kind section.
            assertEquals("off", prefs.getString("notify_mode", null))
            compose.onNodeWithText("Какие новости").assertDoesNotExist()
            switchBeside("Подсказки на карте").performClick()
            compose.onNodeWithText("Мои места").performClick()
            switchBeside("Дороги").performClick()
            compose.onNodeWithText("Категории · все").performClick()
            // The first switch inside the dialog is the one turned off.
            val light = compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[0]
            light.performClick()
            light.assertIsOff()
            compose.onNodeWithText("Готово").performClick()
            compose.onNodeWithText("Категории · 10").assertExists()
            compose.onNodeWithText("Только новости рядом", substring = true).assertExists()
            sent("notify_mode", "places")
            sent("notify_roads", false)
            // What is sent is every category key except the first choice's, joined with commas.
            sent("notify_categories", notifyCategoryChoices.drop(1).joinToString(",") { it.second })
            assertEquals(false, prefs.getBoolean("notify_roads", true))
        }
    }

    @Test
    fun savedPlacesShowTheirColourAndDeleteReachesServer() {
        val places = """[{"label":"Дом","lng":48.5,"lat":55.85,"radius_m":400,"color":"#3F7FD9"},
            {"label":"Работа","lng":48.52,"lat":55.86,"radius_m":300,"color":"#D94F3F"}]"""
        open("Уведомления", mapOf("places" to places, "places_known" to true)).use { scenario ->
                        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Работа"))
            val label = compose.onNodeWithText("Дом").fetchSemanticsNode().boundsInRoot
            val coords = compose.onNodeWithText("55.85000", substring = true).fetchSemanticsNode().boundsInRoot
            // The glyph's centre dot sits 12 dp + 7 dp left of the label, halfway down the row.
            assertEquals(0xFF3F7FD9.toInt(), pixel(scenario, label.left - 38, (label.top + coords.bottom) / 2))
            // Deletes the first row, "Дом", and the server must then keep only "Работа".
            compose.onAllNodesWithContentDescription("Удалить")[0].performClick()
            compose.waitUntil(10_000) { (TestServer.server.places(deviceId) as? List<*>)?.size == 1 }
            assertEquals("Работа", ((TestServer.server.places(deviceId) as List<*>)[0] as Map<*, *>)["label"])
            compose.onNodeWithText("Дом").assertDoesNotExist()
        }
    }

    @Test
    fun miuiShowsBackgroundWorkHintsThatOpenSystemSettings() {
        // Setting the manufacturer before launch makes the app show the MIUI hints.
        ShadowBuild.setManufacturer("Xiaomi")
        open("Уведомления").use {
            val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
            // Each click's intent is taken right after that click, so started lines up with the
            // three labels.
            val started = listOf("Батарея", "Автозапуск", "Открыть настройки").map { compose.onNodeWithText(it).performClick(); app.nextStartedActivity }
            assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started[0].action)
            assertEquals("com.miui.securitycenter", started[1].component?.packageName)
            val details = started[2]
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
            assertEquals("package:ru.elviria.app", details.dataString)
        }
    }

    @Test
    fun settingsAppearanceAndQuietHoursAreKept() {
        open("Настройки").use { scenario ->
            switchBeside("Тёмная тема").performClick()
            compose.onNodeWithText("Крупнее").performClick()
            switchBeside("Зоны новостей на карте").performClick()
            compose.onNodeWithText("Линия").performClick()
            switchBeside("Тихие часы").performClick()
            compose.onNodeWithText("22:00").performClick()
            compose.onNodeWithContentDescription("7 hours").performClick()
            compose.onNodeWithText("Готово").performClick()
            compose.onNodeWithText("07:00").assertExists()
            assertTrue(prefs.getBoolean("dark_v2", false))
            // "Крупнее" must store a scale of 1.15.
            assertEquals(1.15f, prefs.getFloat("ui_scale", 0f), 0.001f)
            assertEquals(false, prefs.getBoolean("news_areas", true))
            // Choosing "Линия" stores the road mark style "solid".
            assertEquals("solid", prefs.getString("road_mark_style", null))
            assertTrue(prefs.getBoolean("quiet_hours", false))
            // Choosing 7 hours on the picker gives 7 × 60 = 420 minutes.
            assertEquals(420, prefs.getInt("quiet_start_min", 0))
            // The whole window follows the theme: the settings background and the bottom bar are dark.
            assertTrue(listOf(20f, 1500f).all { y -> (pixel(scenario, 4f, y) and 0xFF) < 0x40 })
        }
    }

    @Test
    fun settingsCheckForUpdatesAndPrivacyPolicy() {
        open("Настройки").use {
            // The update check must offer a new version, which "Позже" dismisses before the
            // privacy text is opened.
            compose.onNodeWithText("Проверить обновления").performClick()
            compose.waitForText("Доступна новая версия")
            compose.onNodeWithText("Позже").performClick()
            compose.openPrivacyText { compose.onNodeWithText("Политика конфиденциальности").performClick() }
        }
    }

    @Test
    @Config(qualifiers = MapTabTest.TEXT_FIELD_DIALOG) // wider, a text field in a dialog never idles under Robolectric (its issue 8460)
    fun profileNameIsSavedAndSummaryShown() {
        open("Профиль и правила", mapOf("profile_name" to "Анна")).use {
            listOf("Город: Зеленодольск", "Моих мест: 0", "Дороги: вкл · маршруты: вкл").forEach { compose.onNodeWithText(it).assertExists() }
            // The name is replaced with padded text. It must be stored trimmed, and the screen
            // must close after saving.
            compose.onNodeWithText("Анна").performTextReplacement("  Борис ")
            compose.onNodeWithText("Сохранить").performClick()
            assertEquals("Борис", prefs.getString("profile_name", null))
            compose.onNodeWithText("Профиль и правила").assertDoesNotExist()
        }
    }
}
