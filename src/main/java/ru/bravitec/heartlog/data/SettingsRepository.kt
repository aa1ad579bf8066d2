/*
 * Keeps reminder and analysis settings in a Preferences DataStore and medication reminders in the
 * dao, and exposes both as flows. Reads fill any missing key with a default. Each setter writes
 * one key, and turning a reminder off also cancels it through ReminderScheduler. Adding a
 * medication reminder reuses or creates a medication row by its normalized name. Deleting a
 * reminder cancels it first, then asks the dao to remove unused medications.
 */
package ru.bravitec.heartlog.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.bravitec.heartlog.worker.ReminderScheduler

/**
 * The delegate yields one DataStore per process for the file "heart_settings"; opening a second
 * DataStore on the same file is not allowed.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "heart_settings")

class SettingsRepository(
    private val context: Context,
    private val dao: HeartDao,
) {
    // Times are minutes of the day, so the default 9 * 60 = 540 is 09:00 and 20 * 60 = 1200 is
    // 20:00.
    val settings: Flow<AppSettings> = context.settingsDataStore.data.map { prefs ->
        AppSettings(
            llmAnalysisEnabled = prefs[Keys.LlmAnalysis] ?: true,
            morningReminderEnabled = prefs[Keys.MorningEnabled] ?: true,
            morningTimeMinutes = prefs[Keys.MorningTime] ?: 9 * 60,
            dayReminderEnabled = prefs[Keys.DayEnabled] ?: false,
            dayTimeMinutes = prefs[Keys.DayTime] ?: 14 * 60,
            eveningReminderEnabled = prefs[Keys.EveningEnabled] ?: true,
            eveningTimeMinutes = prefs[Keys.EveningTime] ?: 20 * 60,
            reminderSoundEnabled = prefs[Keys.ReminderSound] ?: false,
        )
    }

    val medications: Flow<List<MedicationEntity>> = dao.observeMedications()
    val medicationReminders: Flow<List<MedicationReminderItem>> = dao.observeMedicationReminders()

    suspend fun setLlmAnalysisEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.LlmAnalysis] = enabled }
    }

    // The flag is written before the cancel call, and only disabling touches the scheduler.
    suspend fun setMorningEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.MorningEnabled] = enabled }
        if (!enabled) ReminderScheduler.cancelMorning(context)
    }

    suspend fun setMorningTime(minutes: Int) {
        // Out-of-range input is clamped rather than rejected: 1500 is stored as 1439 (23:59), and
        // -5 as 0.
        context.settingsDataStore.edit { it[Keys.MorningTime] = minutes.coerceIn(0, 1439) }
    }

    suspend fun setDayEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.DayEnabled] = enabled }
        if (!enabled) ReminderScheduler.cancelDay(context)
    }

    suspend fun setDayTime(minutes: Int) {
        context.settingsDataStore.edit { it[Keys.DayTime] = minutes.coerceIn(0, 1439) }
    }

    suspend fun setEveningEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.EveningEnabled] = enabled }
        if (!enabled) ReminderScheduler.cancelEvening(context)
    }

    suspend fun setEveningTime(minutes: Int) {
        context.settingsDataStore.edit { it[Keys.EveningTime] = minutes.coerceIn(0, 1439) }
    }

    suspend fun setReminderSoundEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.ReminderSound] = enabled }
    }

    // Throws IllegalArgumentException if the name is blank, or if no medication id can be found or
    // created.
    suspend fun addMedicationReminder(name: String, timeMinutes: Int) {
        // Trims the name and collapses inner whitespace, so "  Aspirin\t 100 " becomes "Aspirin
        // 100".
        val normalized = name.trim().replace(Regex("\\s+"), " ")
        require(normalized.isNotEmpty())
        // Reuse an existing medication; if the insert was not applied, look it up again.
        val medicationId = requireNotNull(
            dao.medicationIdByName(normalized)
                ?: dao.insertMedication(MedicationEntity(name = normalized)).takeIf { it > 0L }
                ?: dao.medicationIdByName(normalized)
        )
        // The reminder references the shared medication row by id, and its time is clamped like
        // the daily times.
        dao.insertMedicationReminder(
            MedicationReminderEntity(
                medicationId = medicationId,
                timeMinutes = timeMinutes.coerceIn(0, 1439),
            ),
        )
    }

    suspend fun setMedicationReminderEnabled(id: Long, enabled: Boolean) {
        dao.setMedicationReminderEnabled(id, enabled)
        if (!enabled) ReminderScheduler.cancelMedication(context, id)
    }

    // The dao cleanup runs after the delete, so it sees the reminder already gone.
    suspend fun deleteMedicationReminder(id: Long) {
        ReminderScheduler.cancelMedication(context, id)
        dao.deleteMedicationReminder(id)
        dao.deleteUnusedMedications()
    }

    // These strings are the stored key names; renaming one makes reads fall back to the defaults.
    private object Keys {
        val LlmAnalysis = booleanPreferencesKey("llm_analysis_enabled")
        val MorningEnabled = booleanPreferencesKey("morning_reminder_enabled")
        val MorningTime = intPreferencesKey("morning_reminder_time")
        val DayEnabled = booleanPreferencesKey("day_reminder_enabled")
        val DayTime = intPreferencesKey("day_reminder_time")
        val EveningEnabled = booleanPreferencesKey("evening_reminder_enabled")
        val EveningTime = intPreferencesKey("evening_reminder_time")
        val ReminderSound = booleanPreferencesKey("reminder_sound_enabled")
    }
}
