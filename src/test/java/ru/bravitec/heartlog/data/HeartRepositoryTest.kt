package ru.bravitec.heartlog.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.bravitec.heartlog.HeartLogApplication
import ru.bravitec.heartlog.network.LlmClient
import ru.bravitec.heartlog.network.WeatherClient
import ru.bravitec.heartlog.network.WeatherSnapshot

@RunWith(RobolectricTestRunner::class)
class HeartRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<HeartLogApplication>()
    private val db = Room.inMemoryDatabaseBuilder(app, HeartDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.heartDao()
    private val repository = HeartRepository(app, db, LlmClient(), WeatherClient())
    private val settings = SettingsRepository(app, dao)

    @After
    fun tearDown() = db.close()

    private fun photoFile() = File.createTempFile("photo", ".jpg", app.filesDir)

    @Test
    fun version1DatabaseOpensThroughBothMigrationsAndKeepsItsRows() {
        val file = app.getDatabasePath("old.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE measurements (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, systolic INTEGER NOT NULL, diastolic INTEGER NOT NULL, pulse INTEGER NOT NULL, measuredAt INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE pending_photos (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, filePath TEXT NOT NULL, createdAt INTEGER NOT NULL, attempts INTEGER NOT NULL, lastError TEXT)")
            old.execSQL("INSERT INTO measurements (systolic, diastolic, pulse, measuredAt) VALUES (135, 85, 70, 1000)")
            old.execSQL("INSERT INTO pending_photos (filePath, createdAt, attempts) VALUES ('/x.jpg', 2000, 1)")
            old.version = 1
        }
        val migrated = Room.databaseBuilder(app, HeartDatabase::class.java, "old.db")
            .addMigrations(HeartDatabase.MIGRATION_1_2, HeartDatabase.MIGRATION_2_3)
            .build()
        runBlocking {
            val measurement = migrated.heartDao().observeMeasurements().first().single()
            assertEquals(135, measurement.systolic)
            assertEquals("photo", measurement.source)
            assertNull(measurement.weatherCode)
            assertEquals("/x.jpg", migrated.heartDao().pendingPhotos().single().filePath)
            SettingsRepository(app, migrated.heartDao()).addMedicationReminder("Аспирин", 540)
            assertEquals("Аспирин", migrated.heartDao().observeMedicationReminders().first().single().medicationName)
        }
        migrated.close()
    }

    @Test
    fun queueRefusesThe11thPhotoAndDeletesItsFile() = runBlocking {
        repeat(HeartRepository.MAX_PENDING_PHOTOS) { assertTrue(repository.queuePhoto(photoFile())) }
        val eleventh = photoFile()
        assertFalse(repository.queuePhoto(eleventh))
        assertFalse(eleventh.exists())
        assertEquals(10, dao.pendingCountNow())
    }

    @Test
    fun completeSavesTheMeasurementAndRemovesThePendingRowAndFile() = runBlocking {
        val file = photoFile()
        repository.queuePhoto(file)
        val photo = dao.pendingPhotos().single()
        val weather = WeatherSnapshot(3, "Пасмурно", 4.5, 80, 745.0, 0.0, 12.0, 90, fetchedAt = 5L)
        repository.complete(photo, 128, 82, 75, weather)
        val measurement = dao.observeMeasurements().first().single()
        assertEquals(listOf(128, 82, 75), listOf(measurement.systolic, measurement.diastolic, measurement.pulse))
        assertEquals(photo.createdAt, measurement.measuredAt)
        assertEquals("photo", measurement.source)
        assertEquals("Пасмурно", measurement.weatherDescription)
        assertEquals(5L, measurement.weatherFetchedAt)
        assertEquals(0, dao.pendingCountNow())
        assertFalse(file.exists())
    }

    @Test
    fun weatherForReusesCompleteStoredWeatherAndRefetchesAPartialOne() = runBlocking {
        val stored = PendingPhotoEntity(
            filePath = "/x.jpg", createdAt = 0, latitude = 55.7, longitude = 37.6, weatherCode = 0,
            weatherDescription = "Ясно", temperatureC = 1.0, humidityPercent = 50, surfacePressureMmHg = 750.0,
            precipitationMm = 0.0, windSpeedKmh = 3.0, cloudCoverPercent = 10, weatherFetchedAt = 7L,
        )
        assertEquals(WeatherSnapshot(0, "Ясно", 1.0, 50, 750.0, 0.0, 3.0, 10, 7L), repository.weatherFor(stored))
        // The weather service is out of reach here, so a refetch shows itself as its IOException.
        assertThrows(IOException::class.java) { runBlocking { repository.weatherFor(stored.copy(cloudCoverPercent = null)) } }
        assertNull(repository.weatherFor(stored.copy(cloudCoverPercent = null, latitude = null)))
    }

    @Test
    fun manualMeasurementRangesAndMessages() = runBlocking {
        val id = repository.addManualMeasurement(50, 30, 250)
        assertEquals("manual", dao.measurementById(id)!!.source)
        repository.addManualMeasurement(280, 180, 25)
        mapOf(
            Triple(49, 80, 70) to "Верхнее давление должно быть от 50 до 280",
            Triple(281, 80, 70) to "Верхнее давление должно быть от 50 до 280",
            Triple(120, 29, 70) to "Нижнее давление должно быть от 30 до 180",
            Triple(120, 181, 70) to "Нижнее давление должно быть от 30 до 180",
            Triple(120, 80, 24) to "Пульс должен быть от 25 до 250",
            Triple(120, 80, 251) to "Пульс должен быть от 25 до 250",
        ).forEach { (input, message) ->
            val error = assertThrows(IllegalArgumentException::class.java) {
                runBlocking { repository.addManualMeasurement(input.first, input.second, input.third) }
            }
            assertEquals(message, error.message)
        }
        assertEquals(2, dao.observeMeasurements().first().size)
    }

    @Test
    fun deleteAndPrune() = runBlocking {
        val now = ZonedDateTime.now()
        fun at(time: ZonedDateTime) = MeasurementEntity(systolic = 120, diastolic = 80, pulse = 70, measuredAt = time.toInstant().toEpochMilli(), source = "manual")
        val old = dao.insertMeasurement(at(now.minusYears(5).minusDays(1)))
        val kept = dao.insertMeasurement(at(now.minusYears(5).plusDays(1)))
        repository.pruneOldMeasurements()
        assertEquals(listOf(kept), dao.observeMeasurements().first().map { it.id })
        assertFalse(repository.deleteMeasurement(old))
        assertTrue(repository.deleteMeasurement(kept))
        assertFalse(repository.deleteMeasurement(kept))
    }

    @Test
    fun medicationRemindersNormaliseReuseAndCleanUp() = runBlocking {
        settings.addMedicationReminder("  Аспирин   100 ", 9 * 60)
        settings.addMedicationReminder("Аспирин 100", 2000)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { settings.addMedicationReminder("   ", 600) } }
        val reminders = settings.medicationReminders.first()
        assertEquals(listOf("Аспирин 100", "Аспирин 100"), reminders.map { it.medicationName })
        assertEquals(listOf(540, 1439), reminders.map { it.timeMinutes })
        assertEquals(1, settings.medications.first().size)
        settings.deleteMedicationReminder(reminders[0].id)
        assertEquals(1, settings.medications.first().size)
        settings.deleteMedicationReminder(reminders[1].id)
        assertTrue(settings.medications.first().isEmpty())
    }

    @Test
    fun settingsDefaultsAndTimeClamping() = runBlocking {
        assertEquals(AppSettings(), settings.settings.first())
        settings.setMorningTime(1500)
        settings.setDayTime(-5)
        settings.setEveningTime(21 * 60 + 30)
        settings.setEveningEnabled(false)
        val changed = settings.settings.first()
        assertEquals(listOf(1439, 0, 1290), listOf(changed.morningTimeMinutes, changed.dayTimeMinutes, changed.eveningTimeMinutes))
        assertFalse(changed.eveningReminderEnabled)
    }
}
