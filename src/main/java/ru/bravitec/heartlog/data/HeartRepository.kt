/*
 * Stores blood-pressure and pulse readings in a Room database and moves photos of readings through
 * a pending queue until they become measurements. queuePhoto saves a pending row with the capture
 * time and coordinates, then enqueues RecognitionWorker. complete turns a recognized photo into a
 * measurement, removes the pending row in the same transaction and then deletes the photo file.
 * weatherFor caches weather on the pending row, and enrichWeather writes weather onto a saved
 * measurement; WeatherEnrichmentWorker is scheduled when a measurement has coordinates but no
 * weather. Both workers are unique, network-bound jobs, so scheduling again while one is still
 * queued adds nothing.
 */
package ru.bravitec.heartlog.data

import android.content.Context
import androidx.room.withTransaction
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import ru.bravitec.heartlog.network.LlmClient
import ru.bravitec.heartlog.network.WeatherClient
import ru.bravitec.heartlog.network.WeatherSnapshot
import ru.bravitec.heartlog.worker.RecognitionWorker
import ru.bravitec.heartlog.worker.WeatherEnrichmentWorker

class HeartRepository(
    private val context: Context,
    internal val database: HeartDatabase,
    internal val llmClient: LlmClient,
    internal val weatherClient: WeatherClient
) {
    private val dao = database.heartDao()
    private val locationProvider = LocationProvider(context)

    /**
     * Both streams come straight from the DAO with no filtering or mapping here.
     */
    val measurements: Flow<List<MeasurementEntity>> = dao.observeMeasurements()
    val pendingCount: Flow<Int> = dao.observePendingCount()

    /**
     * The caller hands over the file: it is deleted at once when the queue already holds
     * MAX_PENDING_PHOTOS rows, so with 10 pending an eleventh photo is dropped and false is
     * returned; otherwise it stays on disk until complete.
     */
    suspend fun queuePhoto(file: File): Boolean {
        // Taken before the location lookup, so the stored time is when the photo arrived, not when
        // a location fix came back.
        val createdAt = System.currentTimeMillis()
        if (dao.pendingCountNow() >= MAX_PENDING_PHOTOS) {
            file.delete()
            return false
        }
        // May be null, in which case the pending row has no coordinates and weatherFor later
        // returns null for it.
        val coordinates = locationProvider.currentCoordinates()
        dao.insertPending(
            PendingPhotoEntity(
                filePath = file.absolutePath,
                createdAt = createdAt,
                latitude = coordinates?.latitude,
                longitude = coordinates?.longitude
            )
        )
        // Runs after the insert, so the worker it starts can find the new row.
        scheduleRecognition()
        return true
    }

    /**
     * With KEEP, a request is dropped while unfinished work under RECOGNITION_WORK exists; a
     * retried run waits with exponential backoff starting at 30 seconds.
     */
    fun scheduleRecognition() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<RecognitionWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            RECOGNITION_WORK,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Uses its own unique name, so weather work queues independently of recognition work.
     */
    fun scheduleWeatherEnrichment() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<WeatherEnrichmentWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            WEATHER_WORK,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    suspend fun complete(
        photo: PendingPhotoEntity,
        systolic: Int,
        diastolic: Int,
        pulse: Int,
        weather: WeatherSnapshot?
    ) {
        // The insert and the pending delete commit together, so a failure leaves the pending row
        // in place with no half-saved measurement.
        val measurementId = database.withTransaction {
            val id = dao.insertMeasurement(
                MeasurementEntity(
                    systolic = systolic,
                    diastolic = diastolic,
                    pulse = pulse,
                    measuredAt = photo.createdAt,
                    source = "photo",
                    latitude = photo.latitude,
                    longitude = photo.longitude,
                    weatherCode = weather?.code,
                    weatherDescription = weather?.description,
                    temperatureC = weather?.temperatureC,
                    humidityPercent = weather?.humidityPercent,
                    surfacePressureMmHg = weather?.surfacePressureMmHg,
                    precipitationMm = weather?.precipitationMm,
                    windSpeedKmh = weather?.windSpeedKmh,
                    cloudCoverPercent = weather?.cloudCoverPercent,
                    weatherFetchedAt = weather?.fetchedAt
                )
            )
            dao.deletePending(photo.id)
            id
        }
        // Deleted only after the commit, so if the transaction throws the photo stays available
        // for another attempt.
        File(photo.filePath).delete()
        // Enrichment is scheduled only when no weather came in, both coordinates exist and the
        // insert returned a positive id.
        if (weather == null && photo.latitude != null && photo.longitude != null && measurementId > 0) {
            scheduleWeatherEnrichment()
        }
    }

    /**
     * Reuses weather already cached on the pending row when all eight fields are set, using the
     * current time if no fetch time was stored; otherwise it fetches and caches the result, so a
     * later retry of the same photo skips the network call.
     */
    suspend fun weatherFor(photo: PendingPhotoEntity): WeatherSnapshot? {
        val hasCompleteWeather = photo.weatherCode != null &&
            photo.weatherDescription != null &&
            photo.temperatureC != null &&
            photo.humidityPercent != null &&
            photo.surfacePressureMmHg != null &&
            photo.precipitationMm != null &&
            photo.windSpeedKmh != null &&
            photo.cloudCoverPercent != null
        if (hasCompleteWeather) {
            return WeatherSnapshot(
                code = photo.weatherCode!!,
                description = photo.weatherDescription!!,
                temperatureC = photo.temperatureC!!,
                humidityPercent = photo.humidityPercent!!,
                surfacePressureMmHg = photo.surfacePressureMmHg!!,
                precipitationMm = photo.precipitationMm!!,
                windSpeedKmh = photo.windSpeedKmh!!,
                cloudCoverPercent = photo.cloudCoverPercent!!,
                fetchedAt = photo.weatherFetchedAt ?: System.currentTimeMillis()
            )
        }
        // Without either coordinate it returns null and makes no request.
        val latitude = photo.latitude ?: return null
        val longitude = photo.longitude ?: return null
        return weatherClient.weatherAt(latitude, longitude, photo.createdAt).also { snapshot ->
            dao.updatePendingWeather(
                id = photo.id,
                weatherCode = snapshot.code,
                weatherDescription = snapshot.description,
                temperatureC = snapshot.temperatureC,
                humidityPercent = snapshot.humidityPercent,
                surfacePressureMmHg = snapshot.surfacePressureMmHg,
                precipitationMm = snapshot.precipitationMm,
                windSpeedKmh = snapshot.windSpeedKmh,
                cloudCoverPercent = snapshot.cloudCoverPercent,
                weatherFetchedAt = snapshot.fetchedAt
            )
        }
    }

    /**
     * Each require throws IllegalArgumentException before any location or database work; for
     * example, a systolic value of 45 is rejected, while 50 and 280 are both accepted.
     */
    suspend fun addManualMeasurement(systolic: Int, diastolic: Int, pulse: Int): Long {
        require(systolic in 50..280) { "Верхнее давление должно быть от 50 до 280" }
        require(diastolic in 30..180) { "Нижнее давление должно быть от 30 до 180" }
        require(pulse in 25..250) { "Пульс должен быть от 25 до 250" }

        val measuredAt = System.currentTimeMillis()
        val coordinates = locationProvider.currentCoordinates()
        val id = dao.insertMeasurement(
            MeasurementEntity(
                systolic = systolic,
                diastolic = diastolic,
                pulse = pulse,
                measuredAt = measuredAt,
                source = "manual",
                latitude = coordinates?.latitude,
                longitude = coordinates?.longitude
            )
        )
        // Weather fields are not set on insert, so enrichment is queued whenever a position is
        // known.
        if (coordinates != null) scheduleWeatherEnrichment()
        return id
    }

    suspend fun deleteMeasurement(id: Long): Boolean {
        // Returns false when no row had this id.
        return dao.deleteMeasurement(id) > 0
    }

    /**
     * Returns quietly for measurements without coordinates and asks for weather at measuredAt, so
     * the data matches the time of the reading rather than now.
     */
    suspend fun enrichWeather(measurement: MeasurementEntity) {
        val latitude = measurement.latitude ?: return
        val longitude = measurement.longitude ?: return
        val weather = weatherClient.weatherAt(latitude, longitude, measurement.measuredAt)
        dao.updateMeasurementWeather(
            id = measurement.id,
            weatherCode = weather.code,
            weatherDescription = weather.description,
            temperatureC = weather.temperatureC,
            humidityPercent = weather.humidityPercent,
            surfacePressureMmHg = weather.surfacePressureMmHg,
            precipitationMm = weather.precipitationMm,
            windSpeedKmh = weather.windSpeedKmh,
            cloudCoverPercent = weather.cloudCoverPercent,
            weatherFetchedAt = weather.fetchedAt
        )
    }

    /**
     * Only the database row is removed; no file is touched.
     */
    suspend fun removeMissing(photo: PendingPhotoEntity) {
        dao.deletePending(photo.id)
    }

    suspend fun recordError(photo: PendingPhotoEntity, message: String) {
        // Messages are cut to 200 characters, so a 500-character error keeps only its first 200.
        dao.recordPendingError(photo.id, message.take(200))
    }

    suspend fun pruneOldMeasurements() {
        // The cutoff is five calendar years before now in the system time zone.
        val cutoff = ZonedDateTime.now()
            .minusYears(5)
            .toInstant()
            .toEpochMilli()
        dao.deleteMeasurementsOlderThan(cutoff)
    }

    companion object {
        /**
         * Upper bound on pending rows that queuePhoto checks before accepting a photo.
         */
        const val MAX_PENDING_PHOTOS = 10
        private const val RECOGNITION_WORK = "recognize_pending_photos"
        private const val WEATHER_WORK = "enrich_measurement_weather"
    }
}
