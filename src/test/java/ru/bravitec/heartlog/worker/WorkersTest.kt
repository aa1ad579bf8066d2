/*
 * Runs the reminder scheduler, its alarm receiver and the weather enrichment worker under
 * Robolectric with the real HeartLogApplication, whose start already syncs alarms from the stored
 * settings. Alarms are read back from the shadow AlarmManager, keyed by each PendingIntent's
 * request code. Codes 901, 902 and 903 follow the morning, evening and day switches. A medication
 * alarm's code comes from ReminderScheduler.medicationRequestCode, which gives 10_042 for id 42.
 * Work the app does off the main thread is awaited with waitFor.
 */
package ru.bravitec.heartlog.worker

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.bravitec.heartlog.HeartLogApplication
import ru.bravitec.heartlog.data.AppSettings
import ru.bravitec.heartlog.data.MedicationReminderItem

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val app = ApplicationProvider.getApplicationContext<HeartLogApplication>()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    private val notificationManager = app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(notificationManager)

    /** Request code to the alarm's trigger time. */
    private fun alarms() = shadowOf(alarmManager).scheduledAlarms.associate { shadowOf(it.operation).requestCode to it.triggerAtTime }

    /**
     * Polls for up to ten seconds, idling the main looper between checks so posted work can run,
     * then asserts; a condition that never holds fails after the timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Trigger times are read in the JVM's default zone, the zone in which the scheduled clock
     * times must come out.
     */
    private fun localTime(epochMillis: Long) = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(epochMillis), java.time.ZoneId.systemDefault())

    @Test
    fun syncSetsTheEnabledAlarmsAndCancelsTheDisabledOnes() {
        // The app's own start syncs the stored settings first.
        val stored = runBlocking { app.settingsRepository.settings.first() }
        // Only the kinds enabled in the stored settings may have alarms, whatever those defaults
        // are.
        waitFor {
            alarms().keys == listOfNotNull(
                901.takeIf { stored.morningReminderEnabled },
                902.takeIf { stored.eveningReminderEnabled },
                903.takeIf { stored.dayReminderEnabled },
            ).toSet()
        }
        // 8 * 60 + 15 is 495 minutes after midnight, 8:15, the time the medication alarm must be
        // set for.
        val reminder = MedicationReminderItem(42, 1, "Аспирин", 8 * 60 + 15, enabled = true)
        // Evening stays on through AppSettings' default, as the expected 902 shows, while morning
        // is switched off here and day on.
        ReminderScheduler.sync(app, AppSettings(morningReminderEnabled = false, dayReminderEnabled = true), listOf(reminder))
        val set = alarms()
        assertEquals(setOf(902, 903, 10_042), set.keys)
        assertEquals(LocalTime.of(8, 15), localTime(set.getValue(10_042)).toLocalTime())
        // The day alarm must lie in the future whatever the current time of day is.
        assertTrue(set.getValue(903) > System.currentTimeMillis())
        // Default AppSettings leave only morning and evening set, and the disabled medication's
        // alarm is cancelled.
        ReminderScheduler.sync(app, AppSettings(), listOf(reminder.copy(enabled = false)))
        assertEquals(setOf(901, 902), alarms().keys)
    }

    /**
     * 10 * 60 minutes is 10:00, the time at which the receiver must set the next day's alarm for
     * reminder 42.
     */
    private fun alarmIntent(type: String, sound: Boolean) = Intent(app, ReminderAlarmReceiver::class.java)
        .putExtra(ReminderScheduler.EXTRA_TYPE, type)
        .putExtra(ReminderScheduler.EXTRA_TIME_MINUTES, 10 * 60)
        .putExtra(ReminderScheduler.EXTRA_REMINDER_ID, 42L)
        .putExtra(ReminderScheduler.EXTRA_MEDICATION_NAME, "Аспирин")
        .putExtra(ReminderScheduler.EXTRA_SOUND_ENABLED, sound)

    @Test
    fun alarmPostsTheReminderAndSetsTheNextDay() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.sendBroadcast(alarmIntent(ReminderScheduler.TYPE_MEDICATION, sound = true))
        app.sendBroadcast(alarmIntent(ReminderScheduler.TYPE_EVENING, sound = false))
        shadowOf(Looper.getMainLooper()).idle()
        // The destructuring relies on allNotifications listing the notifications in the order the
        // two broadcasts posted them.
        val (medication, evening) = notifications.allNotifications
        assertEquals("Аспирин", medication.extras.getString(Notification.EXTRA_TEXT))
        // The sound flag picks the channel: reminders_sound when true, reminders_silent when
        // false, and the silent channel must have no sound.
        assertEquals("reminders_sound", medication.channelId)
        assertEquals("Вечернее измерение", evening.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("reminders_silent", evening.channelId)
        assertNull(notificationManager.getNotificationChannel("reminders_silent").sound)
        // Handling the medication alarm must set the next one for id 42 at 10:00, within the
        // coming 24 hours.
        val next = localTime(alarms().getValue(10_042))
        assertEquals(LocalTime.of(10, 0), next.toLocalTime())
        assertTrue(next.isAfter(ZonedDateTime.now()) && next.isBefore(ZonedDateTime.now().plusDays(1)))
    }

    @Test
    fun withoutNotificationPermissionNothingIsPostedButTheNextDayIsSet() {
        // With posting refused, the receiver must still set the next day's alarm, so the daily
        // series goes on.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.sendBroadcast(alarmIntent(ReminderScheduler.TYPE_MEDICATION, sound = true))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(LocalTime.of(10, 0), localTime(alarms().getValue(10_042)).toLocalTime())
    }

    @Test
    fun bootRestoresTheAlarmsFromTheStoredSettings() {
        runBlocking {
            // Day on at 13:00 plus one medication at 22:00, with morning and evening, make the
            // four alarms awaited below.
            app.settingsRepository.setDayEnabled(true)
            app.settingsRepository.setDayTime(13 * 60)
            app.settingsRepository.addMedicationReminder("Магний", 22 * 60)
        }
        // The store assigns the medication's id, so it is read back to find its request code.
        val reminderId = runBlocking { app.settingsRepository.medicationReminders.first().single().id }
        waitFor { alarms().size == 4 }
        // A reboot clears every alarm.
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation) }
        assertTrue(alarms().isEmpty())
        // BOOT_COMPLETED sent to ReminderAlarmReceiver must set all four alarms again from
        // storage, the day one at its stored 13:00.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, ReminderAlarmReceiver::class.java))
        waitFor { alarms().keys == setOf(901, 902, 903, ReminderScheduler.medicationRequestCode(reminderId)) }
        assertEquals(LocalTime.of(13, 0), localTime(alarms().getValue(903)).toLocalTime())
    }

    @Test
    fun weatherEnrichmentLeavesAMeasurementWithoutLocationUnchanged() = runBlocking {
        // A manual entry has no coordinates, so the worker must still succeed and leave
        // weatherCode and latitude null.
        val id = app.repository.addManualMeasurement(120, 80, 70)
        val worker = TestListenableWorkerBuilder<WeatherEnrichmentWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val measurement = app.repository.database.heartDao().measurementById(id)!!
        assertNull(measurement.weatherCode)
        assertFalse(measurement.latitude != null)
    }
}
