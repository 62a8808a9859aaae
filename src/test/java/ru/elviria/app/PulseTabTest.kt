/*
 * Robolectric Compose tests that launch the main activity, switch to the pulse tab and drive it
 * with clicks, typing and scrolls, then check which texts the semantics tree holds. Each test
 * begins with openPulse, which also captures the activity's RadarModel, so a test can change its
 * flows directly or read state such as seenIds, selected or status. Filtering, loading and
 * re-sorting finish asynchronously, so checks poll with timeouts rather than asserting at once.
 * Some tests save screenshots of named states through snapshot.
 */
package ru.elviria.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The pulse tab (bottom bar «Пульс») as the app builds it, against stubs/server: Зеленодольск's
 * events 101–106, of which 104 and 105 have expired.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class PulseTabTest {
    /**
     * An empty rule starts no activity: openPulse launches one per test, and use {} closes the
     * scenario when the test ends.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Titles of stub events. The first three are in the active section, and water appears only in
     * the archive.
     */
    private val light = "Отключение света на улице Ленина"
    private val road = "Перекрыта улица Гоголя"
    private val crash = "ДТП на перекрёстке Ленина и Карла Маркса"
    private val water = "Нет горячей воды в Мирном"
    /**
     * Set only inside openPulse, so touching it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: RadarModel

    /**
     * The steps run in order: capture the model, open the tab, then wait for an active title, so
     * every test starts from a loaded active list.
     */
    private fun openPulse(): ActivityScenario<MainActivity> = compose.launchMain().also { scenario ->
        scenario.onActivity { model = ViewModelProvider(it)[RadarModel::class.java] }
        compose.onNodeWithText("Пульс").performClick()
        compose.waitForText(light)
    }

    /**
     * Matches substrings across all nodes and returns false when nothing matches, where an
     * onNodeWithText assertion would throw. A merged card that contains the title still counts.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Throws unless exactly one node has this text. A smaller top means the node sits higher on
     * screen, which is how the tests compare list order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Throws a timeout after 5 seconds if the text is still present, so a filter that never
     * applies fails the test.
     */
    private fun waitGone(text: String) = compose.waitUntil(5_000) { !shown(text) }

    @Test
    fun activeAndArchiveSplitByExpiryAndArchivePagesByTwelve() {
        openPulse().use { scenario ->
            assertTrue(shown(crash) && !shown(water))
            compose.onNodeWithText("Архив").performClick()
            compose.waitForText(water)
            assertTrue(shown("Пожар в гаражах на Королёва") && !shown(light))
            // 14 more expired events in the feed: 16 in the archive, 12 of them shown.
            scenario.onActivity {
                // The 14 copies of an expired event get ids 901 to 914. With the two stub archive
                // events that makes 16: a first page of 12 plus 4 behind the button.
                val old = model.pulseEvents.value.first { it.expired }
                model.pulseEvents.value += (1..14).map { old.copy(id = 900 + it, title = "Архивное $it") }
            }
            // The button lies below the fold. hasScrollToIndexAction selects the lazy list, which
            // scrolls until the matching item is composed.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Показать ещё (4)"))
            // The two stub archive events come first, so the first page ends at Архивное 10.
            assertTrue(shown("Архивное 10") && !shown("Архивное 11"))
            scenario.onActivity { snapshot(it, "pulse-archive") }
            compose.onNodeWithText("Показать ещё (4)").performClick()
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Архивное 14"))
            // Once all 16 are shown, the button disappears.
            assertTrue(!shown("Показать ещё"))
            // A change of section starts the archive again at 12.
            compose.onNodeWithText("Активные").performClick()
            compose.onNodeWithText("Архив").performClick()
            // After leaving and re-entering the archive, the button offers 4 again, which shows
            // the page limit was reset to 12.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Показать ещё (4)"))
        }
    }

    @Test
    fun searchFiltersAfterTheDebounceIgnoringCase() {
        openPulse().use { scenario ->
            compose.onNodeWithContentDescription("Поиск по ленте").performClick()
            // The query is typed in upper case while the title is mixed case. Waiting for light to
            // vanish covers the debounce delay.
            compose.onNode(hasSetTextAction()).performTextInput("ГОГОЛЯ")
            waitGone(light)
            assertTrue(shown(road) && !shown(crash))
            scenario.onActivity { snapshot(it, "pulse-search") }
        }
    }

    @Test
    fun sourceCategoryMapOnlyAndSortFilterTheList() {
        openPulse().use { scenario ->
            compose.onNodeWithText("Жители").performClick()
            waitGone(light)
            assertTrue(shown(crash))
            compose.onNodeWithText("Официальные").performClick()
            waitGone(crash)
            assertTrue(shown(light) && shown(road))
            compose.onNodeWithText("Все").performClick()
            compose.onNodeWithText("Категории").performClick()
            // Restricting the match to dialog descendants keeps it off other nodes that also show
            // the category label.
            compose.onNode(hasText("Свет") and hasAnyAncestor(isDialog())).performClick()
            waitGone(road)
            // Picking a category also closes the dialog, whose title is checked here as gone.
            assertTrue(shown(light) && !shown("Фильтр по категории"))
            // Excluding nodes that carry the light title leaves the filter chip now labelled with
            // the category. It is tapped at its left fifth, as the Транспорт chip is later.
            compose.onNode(hasText("Свет") and !hasText(light)).performTouchInput { click(percentOffset(0.2f, 0.5f)) }
            compose.onNode(hasText("Транспорт") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("Автобус 12 ходит по летнему расписанию")
            // The city-wide bus notice has no point on the map: the empty state names the category.
            compose.onNodeWithText("На карте").performClick()
            // The bus notice has no point, so map-only mode leaves the category empty and shows
            // the empty-state text.
            compose.waitForText("В этой категории пусто")
            scenario.onActivity { snapshot(it, "pulse-empty") }
            compose.onNodeWithText("Транспорт").performTouchInput { click(percentOffset(0.2f, 0.5f)) }
            compose.onNodeWithText("Все категории").performClick()
            compose.waitForText(light)
            assertTrue(!shown("Автобус 12 ходит по летнему расписанию"))
            // «Рядом» with a saved place at the road works: nearest first, unlike «Новые».
            assertTrue(top(crash) < top(light) && top(light) < top(road))
            // This saved place sits near the road works, so «Рядом» must move road to the top.
            scenario.onActivity { model.addPlace("Дом", 48.5001, 55.8515, 300) }
            compose.onNodeWithText("Рядом").performClick()
            // Polled because the re-sort lands after the click.
            compose.waitUntil(5_000) { top(road) < top(crash) }
            assertTrue(top(crash) < top(light))
        }
    }

    @Test
    fun cardOpensOneAtATimeWithDetailsLinksAndMapAndIsSeen() {
        openPulse().use { scenario ->
            compose.onNodeWithText(road).performTouchInput { click(percentOffset(0.5f, 0.1f)) }
            compose.waitForText("Ремонт теплотрассы")
            // Event 102 is the road card. Opening it adds the id to seenIds.
            compose.waitUntil(5_000) { 102 in model.seenIds.value }
            scenario.onActivity { snapshot(it, "pulse-card") }
            compose.onNodeWithContentDescription("Копировать ссылку").performClick()
            // Robolectric's clipboard keeps the copied text so the test can read it back.
            val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!.primaryClip
            assertEquals("https://zelenodolsk.example/news/1", clip!!.getItemAt(0).text)
            // Reads the counter before the tap, so the check needs only an increase and does not
            // depend on earlier tests.
            val opened = TestServer.server.stat("zelenodolsk", 102, "source_open")
            compose.onNodeWithText("Администрация").performClick()
            compose.waitUntil(10_000) { TestServer.server.stat("zelenodolsk", 102, "source_open") > opened }
            // Another card opens, the first closes.
            compose.onNodeWithText(light).performTouchInput { click(percentOffset(0.5f, 0.1f)) }
            compose.waitForText("Плановые работы")
            // Only one card stays open: expanding light collapses road.
            waitGone("Ремонт теплотрассы")
            // The button may sit below the expanded card, so it is scrolled into view before the
            // tap.
            compose.onNodeWithText("Показать точку на карте").performScrollTo().performClick()
            // Leaving the tab for the map removes the section chips, and selected then holds event
            // 101, the light outage.
            compose.waitUntil(5_000) { !shown("Активные") }
            assertEquals(101, model.selected.value?.id)
        }
    }

    @Test
    fun aCategoryMissingFromTheOtherSectionIsDropped() {
        openPulse().use {
            compose.onNodeWithText("Категории").performClick()
            // The road category is chosen in the active section, where only road works match.
            compose.onNode(hasText("Дороги") and hasAnyAncestor(isDialog())).performClick()
            waitGone(light)
            compose.onNodeWithText("Архив").performClick()
            compose.waitForText(water)
            // The archive has no road events, so the category filter is dropped: the archive list
            // shows and the chip returns to its plain label.
            assertTrue(shown("Пожар в гаражах на Королёва") && shown("Категории"))
        }
    }

    @Test
    fun refreshAsksForTheFeedAndShowsItsStatus() {
        openPulse().use {
            // Tapped once the start's refresh has ended (it clears the status), as in MapTabTest:
            // that refresh, ending while the feed loads, reads and clears the status just as the
            // feed sets its own.
            compose.waitUntil(10_000) { model.status.value.isEmpty() }
            compose.onNodeWithContentDescription("Обновить").performClick()
            // On the tab itself, above its section chips (the map's status pill lies under the tab).
            compose.waitUntil(10_000) {
                // Passes only once the status text's bottom edge is above the section chips' top,
                // meaning the text is drawn on the tab itself.
                compose.onAllNodes(hasText("Лента обновлена")).fetchSemanticsNodes().any { it.boundsInRoot.bottom <= top("Активные") }
            }
        }
    }
}
