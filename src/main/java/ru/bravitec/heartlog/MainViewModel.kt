/*
 * Holds the screen state for the heart log: it turns repository and settings flows into
 * StateFlows, keeps its own flows for LLM availability, analysis text, loading and update status,
 * and sends one-shot user messages through a shared flow. Each action launches work in
 * viewModelScope, runs repository, network and file work on Dispatchers.IO, and reports the
 * outcome by setting a state flow or emitting a message. Construction starts an LLM availability
 * check and a silent update check. Analysis reads the cached measurement list and the analysis
 * setting, and a second analysis call made while one runs returns at once.
 */
package ru.bravitec.heartlog

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import ru.bravitec.heartlog.data.AppSettings
import ru.bravitec.heartlog.data.LlmStatus
import ru.bravitec.heartlog.data.PdfExporter
import ru.bravitec.heartlog.network.AnalysisReading
import ru.bravitec.heartlog.network.UpdateClient

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the process Application to be HeartLogApplication; any other Application
     * type throws ClassCastException when the ViewModel is created.
     */
    private val app = application as HeartLogApplication
    private val repository = app.repository
    private val settingsRepository = app.settingsRepository
    private val pdfExporter = PdfExporter(application)
    private val updateClient = UpdateClient()

    /**
     * With WhileSubscribed(5_000) the upstream stays active for five seconds after the last
     * collector leaves. Until a first value arrives, .value is the initial empty list, which
     * analyzePeriod and exportPdf read directly.
     */
    val measurements = repository.measurements
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val pendingCount = repository.pendingCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val settings = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppSettings())
    val medications = settingsRepository.medications
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val medicationReminders = settingsRepository.medicationReminders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _llmStatus = MutableStateFlow(LlmStatus.CHECKING)
    val llmStatus: StateFlow<LlmStatus> = _llmStatus.asStateFlow()

    /**
     * With no replay, a message emitted while nobody collects is dropped. extraBufferCapacity lets
     * up to two messages wait for a slow collector before emit suspends.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 2)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    private val _analysisText = MutableStateFlow<String?>(null)
    val analysisText: StateFlow<String?> = _analysisText.asStateFlow()

    private val _analysisLoading = MutableStateFlow(false)
    val analysisLoading: StateFlow<Boolean> = _analysisLoading.asStateFlow()

    private val _updateStatus = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val updateStatus: StateFlow<UpdateStatus> = _updateStatus.asStateFlow()

    init {
        refreshLlmStatus()
        checkForUpdates()
    }

    fun refreshLlmStatus() {
        // CHECKING is set synchronously, so the UI shows the pending state before the IO check
        // begins.
        _llmStatus.value = LlmStatus.CHECKING
        viewModelScope.launch {
            val status = withContext(Dispatchers.IO) {
                when {
                    // The primary client is tried first; the backup is asked only when the primary
                    // is not available.
                    repository.llmClient.isAvailable() -> LlmStatus.AVAILABLE
                    repository.llmClient.isBackupAvailable() -> LlmStatus.BACKUP
                    else -> LlmStatus.UNAVAILABLE
                }
            }
            _llmStatus.value = status
            // Recognition of queued photos is scheduled only when some LLM endpoint answered, so
            // UNAVAILABLE leaves the queue untouched.
            if (status == LlmStatus.AVAILABLE || status == LlmStatus.BACKUP) {
                repository.scheduleRecognition()
            }
        }
    }

    /**
     * Completes with whether the queue took the photo, without waiting for its message to be
     * taken by the snackbar.
     */
    fun submitPhoto(file: File): Deferred<Boolean> {
        // The same Deferred is awaited here for the message and returned to the caller, so
        // queuePhoto runs only once.
        val queued = viewModelScope.async(Dispatchers.IO) { repository.queuePhoto(file) }
        viewModelScope.launch(Dispatchers.IO) {
            if (queued.await()) {
                _messages.emit("Фото сохранено и отправлено на распознавание")
            } else {
                _messages.emit("Очередь заполнена: дождитесь обработки 10 фотографий")
            }
        }
        return queued
    }

    fun analyzePeriod(days: Int) {
        if (!settings.value.llmAnalysisEnabled) {
            _analysisText.value = "LLM-анализ отключён в настройках."
            return
        }
        // The loading flag is set before the coroutine starts, so a repeated tap during an
        // analysis returns here without a message.
        if (_analysisLoading.value) return
        val snapshot = measurements.value
        val zone = ZoneId.systemDefault()
        // The window counts today as day one. For days = 7 it starts at midnight six days ago. For
        // days = 0, minusDays(-1) gives tomorrow, nothing is selected and the empty-period text is
        // shown.
        val fromDate = ZonedDateTime.now(zone).toLocalDate().minusDays((days - 1).toLong())
        val fromMillis = fromDate.atStartOfDay(zone).toInstant().toEpochMilli()
        val selected = snapshot
            .filter { it.measuredAt >= fromMillis }
            .sortedBy { it.measuredAt }
        if (selected.isEmpty()) {
            _analysisText.value = "За выбранный период пока нет измерений для анализа."
            return
        }
        _analysisLoading.value = true
        // The old text is cleared so the UI shows only the loading state while the request runs.
        _analysisText.value = null
        viewModelScope.launch {
            try {
                // Each timestamp becomes ZonedDateTime text in the device zone, with offset and
                // region id, so the model sees local times.
                val readings = selected.map { m ->
                    AnalysisReading(
                        m.systolic,
                        m.diastolic,
                        m.pulse,
                        Instant.ofEpochMilli(m.measuredAt)
                            .atZone(zone).toString(),
                        m.weatherDescription,
                        m.temperatureC,
                        m.humidityPercent,
                        m.surfacePressureMmHg,
                        m.precipitationMm,
                        m.windSpeedKmh,
                        m.cloudCoverPercent,
                    )
                }
                // Integer division gives the week count: 14 days gives 2 and 10 days gives 1. Only
                // exactly 30 uses the month wording.
                val periodLabel = when (days) {
                    30 -> "последний месяц"
                    else -> "последние ${days / 7} нед."
                }
                _analysisText.value = withContext(Dispatchers.IO) {
                    repository.llmClient.analyze(readings, periodLabel)
                }
                // Анализ удался — значит LLM доступен
                _llmStatus.value = LlmStatus.AVAILABLE
            } catch (_: Exception) {
                // Any failure, network or parsing alike, marks the LLM unavailable until
                // refreshLlmStatus or a later successful analysis changes it.
                _analysisText.value = "Анализ пока недоступен. Измерения сохранены — попробуйте позже."
                _llmStatus.value = LlmStatus.UNAVAILABLE
            } finally {
                // finally clears the flag on success, failure and cancellation, so later calls are
                // not blocked.
                _analysisLoading.value = false
            }
        }
    }

    fun setLlmAnalysisEnabled(enabled: Boolean) {
        // Отключение анализа чистит старый текст
        if (!enabled) _analysisText.value = null
        // The text is cleared at once on the caller thread, while the stored setting is written
        // later on IO.
        updateSetting { settingsRepository.setLlmAnalysisEnabled(enabled) }
    }

    fun setMorningReminderEnabled(enabled: Boolean) = updateSetting { settingsRepository.setMorningEnabled(enabled) }

    fun setMorningReminderTime(minutes: Int) = updateSetting { settingsRepository.setMorningTime(minutes) }

    fun setDayReminderEnabled(enabled: Boolean) = updateSetting { settingsRepository.setDayEnabled(enabled) }

    fun setDayReminderTime(minutes: Int) = updateSetting { settingsRepository.setDayTime(minutes) }

    fun setEveningReminderEnabled(enabled: Boolean) = updateSetting { settingsRepository.setEveningEnabled(enabled) }

    fun setEveningReminderTime(minutes: Int) = updateSetting { settingsRepository.setEveningTime(minutes) }

    fun setReminderSoundEnabled(enabled: Boolean) = updateSetting { settingsRepository.setReminderSoundEnabled(enabled) }

    fun addManualMeasurement(systolic: Int, diastolic: Int, pulse: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.addManualMeasurement(systolic, diastolic, pulse)
                _messages.emit("Измерение сохранено")
            } catch (error: IllegalArgumentException) {
                // Only IllegalArgumentException becomes a user message, using its own text when
                // present; other exceptions are not caught here.
                _messages.emit(error.message ?: "Проверьте введённые значения")
            }
        }
    }

    fun deleteMeasurement(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // A false result means no row was removed, for example after a double tap, and it gets
            // its own message.
            if (repository.deleteMeasurement(id)) {
                _messages.emit("Измерение удалено")
            } else {
                _messages.emit("Измерение уже было удалено")
            }
        }
    }

    fun checkForUpdates(manual: Boolean = false) {
        // The Checking state doubles as a guard against overlapping checks, including one started
        // from init.
        if (_updateStatus.value == UpdateStatus.Checking) return
        _updateStatus.value = UpdateStatus.Checking
        viewModelScope.launch {
            try {
                val info = withContext(Dispatchers.IO) {
                    updateClient.check(8)
                }
                _updateStatus.value = if (info.isAvailable) {
                    UpdateStatus.Available(info.versionName, info.downloadUrl)
                } else {
                    UpdateStatus.UpToDate(info.versionName)
                }
                // Automatic checks only update updateStatus; the manual flag decides whether the
                // result is also announced as a message.
                if (manual) {
                    _messages.emit(
                        if (info.isAvailable) "Доступна версия ${info.versionName}"
                        else "Установлена актуальная версия 1.5.0",
                    )
                }
            } catch (_: Exception) {
                _updateStatus.value = UpdateStatus.Error
                if (manual) _messages.emit("Не удалось проверить обновления. Проверьте интернет")
            }
        }
    }

    fun exportPdf(uri: Uri) {
        // Снимок списка берётся вне корутины
        val snapshot = measurements.value
        // The export writes through the given content Uri on IO. Its error message falls back to a
        // generic file-error text when the exception has none.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                pdfExporter.export(uri, snapshot)
                _messages.emit("PDF сохранён")
            } catch (error: Exception) {
                _messages.emit("Не удалось сохранить PDF: ${error.message ?: "ошибка файла"}")
            }
        }
    }

    fun addMedicationReminder(name: String, minutes: Int) {
        updateSetting {
            settingsRepository.addMedicationReminder(name, minutes)
            // The confirmation is emitted only after the repository call returns, so a throwing
            // insert shows no message.
            _messages.emit("Напоминание добавлено")
        }
    }

    fun setMedicationReminderEnabled(id: Long, enabled: Boolean) {
        updateSetting { settingsRepository.setMedicationReminderEnabled(id, enabled) }
    }

    fun deleteMedicationReminder(id: Long) {
        updateSetting {
            settingsRepository.deleteMedicationReminder(id)
            _messages.emit("Напоминание удалено")
        }
    }

    private fun updateSetting(block: suspend () -> Unit) {
        // The call is fire-and-forget: callers get no completion or error result, and exceptions
        // from block are not caught here.
        viewModelScope.launch(Dispatchers.IO) { block() }
    }
}
