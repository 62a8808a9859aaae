/*
 * Drives MainActivity through the first-run and support screens with Compose test finders, then
 * checks the results in the "radar" SharedPreferences and in the intents the app starts. The
 * helpers answer runtime permission requests through the activity-result dispatch the system would
 * use, read the last started intent, and bring onboarding to the city step once RadarModel has
 * loaded its cities. Each test opens its activity with use, so the activity is closed when the
 * test ends.
 */
package ru.elviria.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The first run and support by use, against stubs/server: onboarding's city step, privacy consent,
 * the update offer, the support hub and the support chat. MainActivityTest already taps through all
 * five onboarding steps and the consent checkbox; these take the other paths.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class FirstRunSupportTest {
    /**
     * The rule is empty: each test launches its own activity through startApp, launchMain or
     * ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Getters rather than stored values, so each access reads the current application and its
     * "radar" prefs, the same file the assertions check the app's writes in.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("radar", Context.MODE_PRIVATE)

    /** The last started activity's intent as action + data. */
    private fun started(): String = shadowOf(app).nextStartedActivity.let { "${it.action} ${it.dataString}" }

    /** Returning user with the update already dismissed, then ⋮ → «Поддержка проекта». */
    private fun openSupport(): ActivityScenario<MainActivity> = compose.launchMain(mapOf("update_dismissed_code" to 30)).also {
        // Seeding update_dismissed_code with 30, the version code the update test shows being
        // offered, keeps the update dialog closed so the map menu can be reached.
        compose.mapMenu("Поддержка проекта")
        // Returns only once the hub is on screen, so callers can tap its entries right away.
        compose.waitForText("Написать в поддержку")
    }

    /** Answers the activity's pending permission request as the system does. */
    private fun answerPermissions(activity: Activity, expected: String, grant: Boolean = true) {
        // The request the activity made most recently; the assertion fails if it did not include
        // the permission the caller expects.
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(expected in asked.requestedPermissions)
        // On denial nothing is granted, so any later permission check the app makes still sees the
        // permission refused.
        if (grant) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The result carries every requested name, each with the same granted or denied code, in
        // the extras a permission result uses.
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        // Delivered under the activity's own request code, so the activity's permission callback
        // runs as if the system dialog had answered.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data)
    }

    /**
     * From the first onboarding step (the notifications question answered) to the city step, once
     * the start's refresh has loaded the city list: without it locating polls for the list with
     * delays on the main looper, whose clock Robolectric holds still.
     */
    private fun toCityStep(scenario: ActivityScenario<MainActivity>) {
        // Step 1 must be showing before its notification permission request can be answered.
        compose.waitForText("Шаг 1 из 5")
        lateinit var model: RadarModel
        scenario.onActivity {
            answerPermissions(it, Manifest.permission.POST_NOTIFICATIONS)
            // Taken from the activity's ViewModelProvider, this is the RadarModel instance the
            // screen itself uses, so its city list shows when the start's refresh has finished.
            model = ViewModelProvider(it)[RadarModel::class.java]
        }
        compose.waitUntil(20_000) { model.cities.value.isNotEmpty() }
        // Moves on to step 2, the city step.
        compose.onNodeWithText("Далее").performClick()
    }

    // 320dp wide: at 340dp and more Robolectric never idles a text field in a dialog (the city
    // picker's search), robolectric/robolectric#8460.
    @Test
    @Config(qualifiers = MapTabTest.TEXT_FIELD_DIALOG)
    fun onboardingCityStepAsksForLocationPicksTheNearestCityOrOneFromTheList() {
        startApp().use { scenario ->
            toCityStep(scenario)
            compose.onNodeWithText("Шаг 2 из 5").assertExists()

            // Tapping the location button asks for fine location, and the next line grants it.
            compose.onNodeWithContentDescription("Моё местоположение").performClick()
            scenario.onActivity { answerPermissions(it, Manifest.permission.ACCESS_FINE_LOCATION) }
            compose.waitForText("Определяем город…")
            // Simulates a GPS fix at latitude 55.79, longitude 49.12; the test expects the app to
            // pick Казань from the loaded list and save its key "kazan" as the city.
            val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.79; longitude = 49.12; time = System.currentTimeMillis() }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
            compose.waitForText("Выбран: Казань")
            scenario.onActivity { snapshot(it, "onboarding-city") }
            assertEquals("kazan", prefs.getString("city", null))

            // Switching to list mode lets the user override the located city; the row is matched
            // by substring because its text may contain more than the name.
            compose.onNodeWithContentDescription("Из списка").performClick()
            compose.onNodeWithText("Волжск", substring = true).performClick()
            compose.waitForText("Выбран: Волжск")
            // A city chosen from the list is enough to move on to step 3.
            compose.onNodeWithText("Далее").performClick()
            compose.onNodeWithText("Шаг 3 из 5").assertExists()
        }
    }

    @Test
    fun cityStepShowsLocatingErrorsRefusedPermissionAndLocationOff() {
        startApp().use { scenario ->
            toCityStep(scenario)
            compose.onNodeWithContentDescription("Моё местоположение").performClick()
            // Refusing the permission shows the access message rather than starting to locate.
            scenario.onActivity { answerPermissions(it, Manifest.permission.ACCESS_FINE_LOCATION, grant = false) }
            compose.waitForText("Нужен доступ к геолокации")

            // The permission is granted directly on the shadow app, so the second tap asks for
            // nothing and goes straight to the provider check.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            // With the GPS provider turned off, the second tap shows the location-off message
            // instead of the permission one.
            shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            compose.onNodeWithContentDescription("Моё местоположение").performClick()
            compose.waitForText("Включите геолокацию (GPS или сеть) в настройках телефона")
            // Neither failure saves a located city: the stored city is still "zelenodolsk".
            assertEquals("zelenodolsk", prefs.getString("city", null))
        }
    }

    @Test
    fun skippedOnboardingLeadsToConsentWithTheServersPolicyAndNeitherShowsAgain() {
        startApp().use {
            compose.waitForText("Шаг 1 из 5")
            // Closing on step 1 skips the remaining onboarding steps and goes straight to the
            // consent screen.
            compose.onNodeWithContentDescription("Закрыть").performClick()
            compose.openPrivacyText { compose.onNodeWithText("Ознакомиться с политикой конфиденциальности").performClick() }
            compose.onNodeWithText("ОК").performClick()
            // The consent checkbox is the only toggleable node; performClick fails if the matcher
            // finds no node or more than one.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("ПРИНЯТЬ").performClick()
            compose.waitForIdle()
            // Both flags are set even though onboarding was skipped, and the next launch depends
            // on them.
            assertTrue(prefs.getBoolean("privacy_ok", false) && prefs.getBoolean("onboard_done", false))
        }
        // A second launch in the same test reads the same prefs, so it must open directly on the
        // map with neither onboarding nor consent.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Карта")
            compose.onNodeWithText("Шаг 1 из 5").assertDoesNotExist()
            compose.onNodeWithText("Перед началом работы").assertDoesNotExist()
        }
    }

    @Test
    fun updateOfferNamesInstalledAndOfferedVersionsLaterDismissesItAndUpdateOpensTheStore() {
        // With no dismissal stored, the start shows the update offer.
        compose.launchMain().use {
            compose.waitForText("Доступна новая версия")
            compose.onNodeWithText("Установлена версия 1.0.6, доступна 1.0.7 (30).", substring = true).assertExists()
            compose.onNodeWithText("Позже").performClick()
            compose.onNodeWithText("Доступна новая версия").assertDoesNotExist()
            // «Позже» stores the offered version code, 30, which is the value openSupport seeds to
            // keep the offer closed.
            assertEquals(30, prefs.getInt("update_dismissed_code", 0))

            // Asked for by hand in the settings, the same version is offered again; «Обновить» opens the store.
            compose.mapMenu("Настройки")
            // A manual check ignores the stored dismissal and offers the same version again.
            compose.onNodeWithText("Проверить обновления").performClick()
            compose.waitForText("Доступна новая версия")
            compose.onNodeWithText("Обновить").performClick()
            // The update button starts an ACTION_VIEW intent with the app's store page.
            assertEquals("${Intent.ACTION_VIEW} https://www.rustore.ru/catalog/app/ru.elviria.app", started())
        }
    }

    @Test
    fun supportHubOpensFaqOneAnswerAtATimeMailChannelAndChat() {
        openSupport().use {
            compose.onNodeWithText("Написать на почту").performClick()
            // Mail goes through ACTION_SENDTO with a mailto URI, and the channel opens through
            // ACTION_VIEW.
            assertEquals("${Intent.ACTION_SENDTO} mailto:support@help.example", started())
            compose.onNodeWithText("Канал в Telegram").performClick()
            assertEquals("${Intent.ACTION_VIEW} https://t.me/example_channel", started())

            compose.onNodeWithText("Ответы на частые вопросы").performClick()
            // Matches every clickable node with any text (an empty substring matches all text)
            // inside the container that has the «Частые вопросы» heading: the question rows.
            val questions = compose.onAllNodes(hasClickAction() and hasText("", substring = true) and hasAnyAncestor(hasAnyChild(hasText("Частые вопросы"))))
            // A question counts as open when its node carries more than one text, that is, when
            // its answer is merged in with the question.
            fun shownAnswers() = questions.fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].size > 1 }
            questions[0].performClick()
            // There are eight questions, and tapping the first opens only that one.
            assertEquals(listOf(true) + List(7) { false }, shownAnswers())
            questions[1].performClick()
            // Opening the second closes the first, so at most one answer shows at a time.
            assertEquals(listOf(false, true) + List(6) { false }, shownAnswers())
            questions[1].performClick()
            // Tapping the open question again closes it, which leaves all eight closed.
            assertEquals(List(8) { false }, shownAnswers())

            // Back from the FAQ, the hub's support entry leads to the ticket screen.
            compose.onNodeWithContentDescription("К списку").performClick()
            compose.onNodeWithText("Написать в поддержку").performClick()
            compose.waitForText("Создать обращение")
        }
    }

    @Test
    fun supportChatCreatesATicketListsItSendsPollsAndEndsItAfterConfirmation() {
        openSupport().use { scenario ->
            compose.onNodeWithText("Написать в поддержку").performClick()
            compose.waitForText("Создать обращение")
            // The chat view does not exist until a ticket has been created.
            compose.onNodeWithText("Чат Поддержки").assertDoesNotExist()
            compose.onNodeWithText("Создать обращение").performClick()
            compose.waitForText("Обращение создано.")
            compose.onNodeWithText("Чат Поддержки").assertExists()

            compose.onNodeWithContentDescription("К списку").performClick()
            // Back in the list, the new ticket shows as open with its number after «№».
            compose.waitForText("Открыт · №")
            val row = compose.onAllNodesWithText("Открыт · №", substring = true)[0]
            // The ticket id is the first text of the first open row, taken from after «№», and it
            // is reused below for the server post and the final check.
            val ticket = row.fetchSemanticsNode().config[SemanticsProperties.Text][0].text.substringAfter("№")
            row.performClick()
            // The chat has a single text field; the test types into it and sends with the arrow
            // button.
            compose.onNode(hasSetTextAction()).performTextInput("Где автобус 5?")
            compose.onNodeWithText("→").performClick()
            compose.waitForText("Где автобус 5?")

            // A line written to the ticket elsewhere reaches the open chat by polling.
            val body = JSONObject().put("device_id", prefs.getString("device", "")).put("ticket_id", ticket).put("text", "Пишу с другого устройства")
            // Posts to the server's thread endpoint with this device id and the ticket id,
            // bypassing the app's UI.
            OkHttpClient().newCall(
                Request.Builder().url("${TestServer.url}/api/support/thread").post(body.toString().toRequestBody("application/json".toMediaType())).build(),
            ).execute().close()
            // The open chat shows the line without any user action, so it must have reached the
            // chat by polling.
            compose.waitForText("Пишу с другого устройства")

            compose.onNodeWithText("Завершить чат").performClick()
            // Cancelling the confirmation leaves the chat open; the second attempt confirms the
            // close.
            compose.onNodeWithText("Отмена").performClick()
            compose.onNodeWithText("Завершить чат").performClick()
            compose.onNodeWithText("Закрыть обращение").performClick()
            compose.waitForText("Обращение закрыто.")
            // After closing, the end-chat button is removed.
            compose.onNodeWithText("Завершить чат").assertDoesNotExist()
            scenario.onActivity { snapshot(it, "support-chat") }
            compose.onNodeWithContentDescription("К списку").performClick()
            // The list row keeps the same ticket number and now reads closed.
            compose.waitForText("Закрыт · №$ticket")
        }
    }
}
