/*
 * Room data access for four tables: the pending photo queue, measurements, medications and
 * medication reminders. Pending photos are read oldest first in batches, and each is either
 * deleted or has its failure recorded; weather values can be written later onto a pending row or a
 * measurement. Measurements still lacking weather are found by a NULL weatherCode. Medications are
 * inserted with name conflicts ignored and looked up by name, and reminders are read joined to
 * their medication name.
 */
package ru.bravitec.heartlog.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HeartDao {
    @Insert
    suspend fun insertPending(photo: PendingPhotoEntity): Long

    /**
     * Room re-emits this count whenever pending_photos changes, unlike pendingCountNow, which
     * reads it once.
     */
    @Query("SELECT COUNT(*) FROM pending_photos")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM pending_photos")
    suspend fun pendingCountNow(): Int

    /**
     * Oldest rows come first, and at most limit rows are returned (10 by default).
     */
    @Query("SELECT * FROM pending_photos ORDER BY createdAt ASC LIMIT :limit")
    suspend fun pendingPhotos(limit: Int = 10): List<PendingPhotoEntity>

    @Query("DELETE FROM pending_photos WHERE id = :id")
    suspend fun deletePending(id: Long)

    /**
     * Increments attempts in the same statement, so attempts counts recorded failures; each
     * message overwrites the previous lastError.
     */
    @Query("UPDATE pending_photos SET attempts = attempts + 1, lastError = :message WHERE id = :id")
    suspend fun recordPendingError(id: Long, message: String)

    @Query(
        "UPDATE pending_photos SET weatherCode = :weatherCode, weatherDescription = :weatherDescription, temperatureC = :temperatureC, humidityPercent = :humidityPercent, surfacePressureMmHg = :surfacePressureMmHg, precipitationMm = :precipitationMm, windSpeedKmh = :windSpeedKmh, cloudCoverPercent = :cloudCoverPercent, weatherFetchedAt = :weatherFetchedAt WHERE id = :id"
    )
    /**
     * Overwrites all nine weather columns at once and leaves the other columns unchanged; an
     * unknown id updates nothing.
     */
    suspend fun updatePendingWeather(
        id: Long,
        weatherCode: Int,
        weatherDescription: String?,
        temperatureC: Double,
        humidityPercent: Int,
        surfacePressureMmHg: Double,
        precipitationMm: Double,
        windSpeedKmh: Double,
        cloudCoverPercent: Int,
        weatherFetchedAt: Long
    )

    @Insert
    suspend fun insertMeasurement(measurement: MeasurementEntity): Long

    @Query("SELECT * FROM measurements WHERE id = :id")
    suspend fun measurementById(id: Long): MeasurementEntity?

    @Query(
        "UPDATE measurements SET weatherCode = :weatherCode, weatherDescription = :weatherDescription, temperatureC = :temperatureC, humidityPercent = :humidityPercent, surfacePressureMmHg = :surfacePressureMmHg, precipitationMm = :precipitationMm, windSpeedKmh = :windSpeedKmh, cloudCoverPercent = :cloudCoverPercent, weatherFetchedAt = :weatherFetchedAt WHERE id = :id"
    )
    suspend fun updateMeasurementWeather(
        id: Long,
        weatherCode: Int,
        weatherDescription: String?,
        temperatureC: Double,
        humidityPercent: Int,
        surfacePressureMmHg: Double,
        precipitationMm: Double,
        windSpeedKmh: Double,
        cloudCoverPercent: Int,
        weatherFetchedAt: Long
    )

    /**
     * BETWEEN includes both ends, so a row measured exactly at start or end is counted.
     */
    @Query("SELECT COUNT(*) FROM measurements WHERE measuredAt BETWEEN :start AND :end")
    suspend fun countMeasurements(start: Long, end: Long): Int

    /**
     * Newest first, up to 20 by default; once updateMeasurementWeather sets weatherCode, the row
     * no longer matches.
     */
    @Query("SELECT * FROM measurements WHERE weatherCode IS NULL ORDER BY measuredAt DESC LIMIT :limit")
    suspend fun measurementsWithoutWeather(limit: Int = 20): List<MeasurementEntity>

    @Query("SELECT * FROM measurements ORDER BY measuredAt DESC")
    fun observeMeasurements(): Flow<List<MeasurementEntity>>

    /**
     * Returns the number of deleted rows, which is 0 when the id does not exist.
     */
    @Query("DELETE FROM measurements WHERE id = :id")
    suspend fun deleteMeasurement(id: Long): Int

    /**
     * Strictly older: a row measured exactly at cutoff is kept.
     */
    @Query("DELETE FROM measurements WHERE measuredAt < :cutoff")
    suspend fun deleteMeasurementsOlderThan(cutoff: Long): Int

    /**
     * A duplicate name hits the unique index on name, so no row is inserted and Room returns -1;
     * medicationIdByName then gives the existing id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMedication(medication: MedicationEntity): Long

    /**
     * Returns null when no medication has this exact name.
     */
    @Query("SELECT id FROM medications WHERE name = :name")
    suspend fun medicationIdByName(name: String): Long?

    @Query("SELECT * FROM medications ORDER BY name ASC")
    fun observeMedications(): Flow<List<MedicationEntity>>

    @Insert
    suspend fun insertMedicationReminder(reminder: MedicationReminderEntity): Long

    /**
     * The inner join drops reminders with no matching medication; rows are sorted by time, then by
     * name for equal times.
     */
    @Query(
        """
        SELECT r.id, r.medicationId, m.name AS medicationName, r.timeMinutes, r.enabled
        FROM medication_reminders AS r
        INNER JOIN medications AS m ON m.id = r.medicationId
        ORDER BY r.timeMinutes ASC, m.name ASC
        """
    )
    fun observeMedicationReminders(): Flow<List<MedicationReminderItem>>

    @Query("UPDATE medication_reminders SET enabled = :enabled WHERE id = :id")
    suspend fun setMedicationReminderEnabled(id: Long, enabled: Boolean)

    /**
     * Removes only the reminder; its medication row stays until deleteUnusedMedications runs.
     */
    @Query("DELETE FROM medication_reminders WHERE id = :id")
    suspend fun deleteMedicationReminder(id: Long)

    /**
     * Deletes every medication that no reminder references; medicationId is NOT NULL, so the NOT
     * IN subquery never yields NULL.
     */
    @Query(
        """
        DELETE FROM medications
        WHERE id NOT IN (SELECT DISTINCT medicationId FROM medication_reminders)
        """
    )
    suspend fun deleteUnusedMedications()
}
