/*
 * Schedules daily reminder alarms through AlarmManager, each one a broadcast PendingIntent to
 * ReminderAlarmReceiver that is keyed by a request code for its slot. sync arms or cancels the
 * morning, evening and day slots and each medication reminder, after first cancelling the matching
 * WorkManager jobs. restore loads the settings and reminders from the repository and then calls
 * sync. Each alarm fires once, and scheduleNextFromIntent rebuilds the next day's alarm from the
 * extras the fired intent carries. Cancelling looks up an existing PendingIntent by request code
 * alone, because extras play no part in PendingIntent matching.
 */
package ru.bravitec.heartlog.worker

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.WorkManager

import java.time.ZonedDateTime

import kotlinx.coroutines.flow.first

import ru.bravitec.heartlog.HeartLogApplication
import ru.bravitec.heartlog.data.AppSettings
import ru.bravitec.heartlog.data.MedicationReminderItem

object ReminderScheduler {
    const val TYPE_MORNING = "morning"
    const val TYPE_EVENING = "evening"
    const val TYPE_DAY = "day"
    const val TYPE_MEDICATION = "medication"

    const val EXTRA_TYPE = "type"
    const val EXTRA_TIME_MINUTES = "time_minutes"
    const val EXTRA_REMINDER_ID = "reminder_id"
    const val EXTRA_MEDICATION_NAME = "medication_name"
    const val EXTRA_SOUND_ENABLED = "sound_enabled"

    private const val MORNING_REQUEST_CODE = 901
    private const val EVENING_REQUEST_CODE = 902
    private const val DAY_REQUEST_CODE = 903
    private const val LEGACY_MORNING_WORK = "morning_pressure_reminder"
    private const val LEGACY_EVENING_WORK = "evening_pressure_reminder"
    private const val LEGACY_MEDICATION_PREFIX = "medication_reminder_"

    fun sync(
        context: Context,
        settings: AppSettings,
        medications: List<MedicationReminderItem>
    ) {
        cancelLegacyWork(context, medications)
        if (settings.morningReminderEnabled) {
            scheduleDaily(context, settings.morningTimeMinutes, TYPE_MORNING, soundEnabled = settings.reminderSoundEnabled)
        } else {
            cancelMorning(context)
        }
        if (settings.eveningReminderEnabled) {
            scheduleDaily(context, settings.eveningTimeMinutes, TYPE_EVENING, soundEnabled = settings.reminderSoundEnabled)
        } else {
            cancelEvening(context)
        }
        if (settings.dayReminderEnabled) {
            scheduleDaily(context, settings.dayTimeMinutes, TYPE_DAY, soundEnabled = settings.reminderSoundEnabled)
        } else {
            cancelDay(context)
        }
        // Every medication alarm uses the global sound setting from settings, not a per-reminder
        // value.
        medications.forEach { reminder ->
            if (reminder.enabled) {
                scheduleDaily(
                    context = context,
                    timeMinutes = reminder.timeMinutes,
                    type = TYPE_MEDICATION,
                    reminderId = reminder.id,
                    medicationName = reminder.medicationName,
                    soundEnabled = settings.reminderSoundEnabled
                )
            } else {
                cancelMedication(context, reminder.id)
            }
        }
    }

    /**
     * first() takes a single current snapshot of each flow and suspends until each one has
     * emitted.
     */
    suspend fun restore(context: Context) {
        val repository = (context.applicationContext as HeartLogApplication).settingsRepository
        val settings = repository.settings.first()
        val medications = repository.medicationReminders.first()
        sync(context, settings, medications)
    }

    fun cancelMorning(context: Context) {
        cancel(context, MORNING_REQUEST_CODE)
    }

    fun cancelEvening(context: Context) {
        cancel(context, EVENING_REQUEST_CODE)
    }

    fun cancelDay(context: Context) {
        cancel(context, DAY_REQUEST_CODE)
    }

    fun cancelMedication(context: Context, id: Long) {
        cancel(context, medicationRequestCode(id))
    }

    internal fun scheduleNextFromIntent(context: Context, intent: Intent) {
        // Without a type extra there is nothing to rebuild, so no alarm is scheduled.
        val type = intent.getStringExtra(EXTRA_TYPE) ?: return
        // Missing extras fall back to defaults: 0 minutes (midnight), reminder id 0 and sound off.
        val timeMinutes = intent.getIntExtra(EXTRA_TIME_MINUTES, 0)
        val reminderId = intent.getLongExtra(EXTRA_REMINDER_ID, 0L)
        val medicationName = intent.getStringExtra(EXTRA_MEDICATION_NAME).orEmpty()
        val soundEnabled = intent.getBooleanExtra(EXTRA_SOUND_ENABLED, false)
        scheduleDaily(
            context = context,
            timeMinutes = timeMinutes,
            type = type,
            reminderId = reminderId,
            medicationName = medicationName,
            soundEnabled = soundEnabled
        )
    }

    private fun cancelLegacyWork(
        context: Context,
        medications: List<MedicationReminderItem>
    ) {
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(LEGACY_MORNING_WORK)
        workManager.cancelUniqueWork(LEGACY_EVENING_WORK)
        medications.forEach { reminder ->
            workManager.cancelUniqueWork("$LEGACY_MEDICATION_PREFIX${reminder.id}")
        }
    }

    private fun scheduleDaily(
        context: Context,
        timeMinutes: Int,
        type: String,
        reminderId: Long = 0L,
        medicationName: String = "",
        soundEnabled: Boolean = false
    ) {
        // Clamps to 0..1439 so atTime gets a valid hour and minute, e.g. 510 becomes 08:30 and
        // 1500 becomes 1439, which is 23:59.
        val safeTimeMinutes = timeMinutes.coerceIn(0, 23 * 60 + 59)
        val now = ZonedDateTime.now()
        var nextTrigger = now
            .toLocalDate()
            .atTime(safeTimeMinutes / 60, safeTimeMinutes % 60)
            .atZone(now.zone)
        // A time that is already past, or equal to now, moves to tomorrow. For example, at 09:00 a
        // time of 08:30 fires tomorrow at 08:30. plusDays keeps the local time across DST shifts.
        if (!nextTrigger.isAfter(now)) {
            nextTrigger = nextTrigger.plusDays(1)
        }

        val requestCode = requestCode(type, reminderId)
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and replaces its
        // extras, so AlarmManager replaces the earlier alarm instead of adding a second one.
        val pendingIntent = alarmPendingIntent(
            context = context,
            requestCode = requestCode,
            type = type,
            timeMinutes = safeTimeMinutes,
            reminderId = reminderId,
            medicationName = medicationName,
            soundEnabled = soundEnabled,
            flags = PendingIntent.FLAG_UPDATE_CURRENT
        ) ?: return
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val triggerAt = nextTrigger.toInstant().toEpochMilli()
        // On Android 12+ without exact-alarm permission, it falls back to an inexact alarm that
        // may fire late. Both calls can fire in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }
    }

    private fun cancel(context: Context, requestCode: Int) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a slot that was
        // never scheduled is skipped. The intent here carries no extras and still matches.
        val pendingIntent = alarmPendingIntent(
            context = context,
            requestCode = requestCode,
            flags = PendingIntent.FLAG_NO_CREATE
        ) ?: return
        context.getSystemService(AlarmManager::class.java).cancel(pendingIntent)
        // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
        pendingIntent.cancel()
    }

    /**
     * Any type other than the three fixed slots is treated as a medication and keyed by its id.
     */
    private fun requestCode(type: String, reminderId: Long): Int = when (type) {
        TYPE_MORNING -> MORNING_REQUEST_CODE
        TYPE_EVENING -> EVENING_REQUEST_CODE
        TYPE_DAY -> DAY_REQUEST_CODE
        else -> medicationRequestCode(reminderId)
    }

    /**
     * Non-negative ids map into 10000..29999, e.g. id 7 gives 10007. Kotlin's % keeps the sign, so
     * id -5 gives 9995.
     */
    internal fun medicationRequestCode(id: Long): Int =
        10_000 + (id % 20_000).toInt()

    private fun alarmPendingIntent(
        context: Context,
        requestCode: Int,
        type: String = "",
        timeMinutes: Int = 0,
        reminderId: Long = 0L,
        medicationName: String = "",
        soundEnabled: Boolean = false,
        flags: Int
    ): PendingIntent? {
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            // Only scheduling passes a type. Cancel calls leave it empty, so their intent carries
            // no extras.
            if (type.isNotEmpty()) {
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_TIME_MINUTES, timeMinutes)
                putExtra(EXTRA_REMINDER_ID, reminderId)
                putExtra(EXTRA_MEDICATION_NAME, medicationName)
                putExtra(EXTRA_SOUND_ENABLED, soundEnabled)
            }
        }
        // FLAG_IMMUTABLE is always added, since targets on Android 12+ must state mutability.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or flags
        )
    }
}
