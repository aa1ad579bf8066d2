package ru.bravitec.heartlog.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One blood-pressure reading. source is "photo" or "manual"; the location and weather columns,
 * added by MIGRATION_2_3, are nullable until known.
 */
@Entity(tableName = "measurements")
data class MeasurementEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val systolic: Int,
    val diastolic: Int,
    val pulse: Int,
    val measuredAt: Long,
    @ColumnInfo(defaultValue = "photo")
    val source: String,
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
