/*
 * Room entity for the pending_photos table: each row records a photo file path, its creation time,
 * an attempt counter with the last error text, and optional coordinates and weather readings that
 * stay null until they are filled in.
 */
package ru.bravitec.heartlog.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_photos")
data class PendingPhotoEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val filePath: String,
    val createdAt: Long,
    val attempts: Int = 0,
    val lastError: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val weatherCode: Int? = null,
    val weatherDescription: String? = null,
    val temperatureC: Double? = null,
    val humidityPercent: Int? = null,
    val surfacePressureMmHg: Double? = null,
    val precipitationMm: Double? = null,
    val windSpeedKmh: Double? = null,
    val cloudCoverPercent: Int? = null,
    val weatherFetchedAt: Long? = null,
)
