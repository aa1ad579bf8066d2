package ru.bravitec.heartlog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.bravitec.heartlog.data.MeasurementEntity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The library keeps its first AndroidViewModelFactory, and with it the first test's Application.
    @get:Rule(order = 0)
    val freshViewModelFactory = TestRule { base, _ ->
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        base
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as HeartLogApplication

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the view model's message; subscribed before the action, as the snackbar's collector is. */
    private fun expectMessage(message: String, action: () -> Unit) {
        val viewModel = compose.activity.viewModel
        val received = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            viewModel.messages.first { it == message }
        }
        action()
        compose.waitUntil(10_000) { received.isCompleted }
    }

    private fun insert(systolic: Int, diastolic: Int, pulse: Int, daysAgo: Long) = runBlocking {
        app.repository.database.heartDao().insertMeasurement(
            MeasurementEntity(
                systolic = systolic, diastolic = diastolic, pulse = pulse, source = "photo",
                measuredAt = ZonedDateTime.now().minusDays(daysAgo).toInstant().toEpochMilli(),
            ),
        )
    }

    @Test
    fun startShowsHomeAndManualEntrySavesOrShowsTheRepositoryMessage() {
        compose.onNodeWithText("Статистика").assertExists()
        // The LLM host is out of reach in tests.
        waitForText("LLM: недоступна")
        compose.onNodeWithText("Вручную").performClick()
        compose.onNodeWithText("Верхнее давление").performTextInput("125")
        compose.onNodeWithText("Нижнее давление").performTextInput("82")
        compose.onNodeWithText("Пульс").performTextInput("71")
        expectMessage("Измерение сохранено") { compose.onNodeWithText("Сохранить").performClick() }
        waitForText("125/82 · пульс 71")
        compose.onNodeWithText("Вручную").performClick()
        compose.onNodeWithText("Верхнее давление").performTextInput("300")
        expectMessage("Верхнее давление должно быть от 50 до 280") { compose.onNodeWithText("Сохранить").performClick() }
    }

    @Test
    fun cameraPhotoGoesFromTheCaptureSheetIntoTheQueue() {
        compose.onNodeWithText("Фото").performClick()
        waitForText("Сфотографируйте экран тонометра")
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The camera app writes the picture into the file the sheet handed it.
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        compose.activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        expectMessage("Фото сохранено и отправлено на распознавание") {
            compose.runOnUiThread { compose.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null) }
        }
        waitForText("Фото в очереди на распознавание")
        waitForText("Фото в очереди: 1")
        // Once handed over, the photo belongs to the queue: closing the sheet leaves its file and its row.
        compose.onNodeWithText("Закрыть").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Фото в очереди на распознавание").fetchSemanticsNodes().isEmpty() }
        val pending = runBlocking { app.repository.database.heartDao().pendingPhotos() }.single()
        assertTrue(File(pending.filePath).exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun historyDeletesAMeasurementAndExportsThePdf() {
        insert(131, 86, 64, daysAgo = 0)
        insert(118, 77, 70, daysAgo = 3)
        compose.onNodeWithText("История").performClick()
        waitForText("131/86 · пульс 64")
        compose.onAllNodesWithText("Погода: нет данных")[0].assertExists()
        expectMessage("Измерение удалено") { compose.onAllNodesWithContentDescription("Удалить")[0].performClick() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("131/86 · пульс 64").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Экспорт в PDF").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("application/pdf", request.intent.type)
        assertEquals("Давление-${LocalDate.now()}.pdf", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val pdf = File(compose.activity.filesDir, "export.pdf")
        expectMessage("PDF сохранён") {
            compose.runOnUiThread {
                compose.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
            }
        }
        assertEquals("%PDF", pdf.readText().take(4))
    }

    @Test
    fun statisticsShowsThePeriodFiguresAndTheAnalysisFailure() {
        insert(120, 80, 60, daysAgo = 0)
        insert(140, 90, 80, daysAgo = 2)
        insert(160, 100, 90, daysAgo = 20)
        compose.onNodeWithText("Статистика").performClick()
        waitForText("Измерений: 2")
        compose.onNodeWithText("Среднее давление: 130/85").assertExists()
        compose.onNodeWithText("Самое высокое: 140/90").assertExists()
        compose.onNodeWithText("Пульс: средний 70, от 60 до 80").assertExists()
        compose.onNodeWithText("Месяц").performClick()
        waitForText("Измерений: 3")
        compose.onNodeWithText("Самое низкое: 120/80").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Проанализировать период"))
        compose.onNodeWithText("Проанализировать период").performClick()
        waitForText("Анализ пока недоступен. Измерения сохранены — попробуйте позже.")
    }

    @Test
    fun settingsSwitchAndMedicationReminderReachTheDataAndTheManualUpdateCheckReports() {
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Уведомления").performClick()
        compose.onNodeWithText("Звук напоминаний").assertExists()
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(5_000) { runBlocking { app.settingsRepository.settings.first().reminderSoundEnabled } }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Приём препаратов").performClick()
        compose.onNodeWithText("Препарат").performTextInput("Лозартан")
        expectMessage("Напоминание добавлено") { compose.onNodeWithText("Добавить напоминание").performClick() }
        waitForText("Лозартан · 09:00")
        expectMessage("Напоминание удалено") { compose.onNodeWithContentDescription("Удалить напоминание").performClick() }
        compose.waitUntil(5_000) { runBlocking { app.settingsRepository.medications.first().isEmpty() } }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Профиль").performClick()
        compose.onNodeWithText("Версия 1.5.0").assertExists()
        // The update host is out of reach in tests.
        waitForText("Не удалось проверить обновления")
        // The snackbar is looked for on a held clock: with a running one it is gone before anyone looks.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Проверить обновления").performClick()
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodes(hasText("Не удалось проверить обновления. Проверьте интернет")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
