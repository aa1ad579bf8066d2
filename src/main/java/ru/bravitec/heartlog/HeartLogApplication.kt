/*
 * Builds the app's shared objects at process start: it opens the Room database with its two
 * migrations, creates the network clients and the two repositories that other code reads through
 * this Application. It then starts two coroutines on a process-long IO scope. One prunes old
 * measurements and then schedules recognition and weather work, in that order. The other re-syncs
 * reminder alarms on every change. WorkManager gets a default configuration.
 */
package ru.bravitec.heartlog

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import ru.bravitec.heartlog.data.HeartDatabase
import ru.bravitec.heartlog.data.HeartRepository
import ru.bravitec.heartlog.data.SettingsRepository
import ru.bravitec.heartlog.network.LlmClient
import ru.bravitec.heartlog.network.WeatherClient
import ru.bravitec.heartlog.worker.ReminderScheduler

class HeartLogApplication : Application(), Configuration.Provider {
    /**
     * Assigned only in onCreate, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: HeartRepository
        private set
    lateinit var settingsRepository: SettingsRepository
        private set

    /**
     * WorkManager initialises itself on first use from this configuration.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val db = Room.databaseBuilder(
            applicationContext,
            HeartDatabase::class.java, "heart-log.db"
        )
            .addMigrations(
                HeartDatabase.MIGRATION_1_2,
                HeartDatabase.MIGRATION_2_3,
            )
            .build()
        val llmClient = LlmClient()
        val weatherClient = WeatherClient()
        repository = HeartRepository(applicationContext, db, llmClient, weatherClient)
        settingsRepository = SettingsRepository(applicationContext, db.heartDao())

        // Prune old measurements, then schedule background work on startup.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Because the scope uses a SupervisorJob, a failure in this job does not cancel the
        // reminder collector below.
        scope.launch {
            repository.pruneOldMeasurements()
            repository.scheduleRecognition()
            repository.scheduleWeatherEnrichment()
        }
        // Keep medication reminder alarms in sync with settings and reminder list.
        scope.launch {
            // combine emits only after both flows have emitted once, then re-emits the latest pair
            // whenever either changes.
            combine(
                settingsRepository.settings,
                settingsRepository.medicationReminders,
            ) { settings, reminders -> settings to reminders }
                .collect { (settings, reminders) ->
                    ReminderScheduler.sync(applicationContext, settings, reminders)
                }
        }
    }
}
