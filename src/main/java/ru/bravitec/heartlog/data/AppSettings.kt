/*
 * Holds user preferences with defaults; reminder times count minutes from midnight, so 9 * 60 =
 * 540 is 09:00.
 */
package ru.bravitec.heartlog.data

data class AppSettings(
    val llmAnalysisEnabled: Boolean = true,
    val morningReminderEnabled: Boolean = true,
    val morningTimeMinutes: Int = 9 * 60,
    val dayReminderEnabled: Boolean = false,
    val dayTimeMinutes: Int = 14 * 60,
    val eveningReminderEnabled: Boolean = true,
    val eveningTimeMinutes: Int = 20 * 60,
    val reminderSoundEnabled: Boolean = false
)
