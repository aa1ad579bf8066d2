/*
 * Holds one hour's weather in display units; fetchedAt defaults to the clock time at construction.
 */
package ru.bravitec.heartlog.network

data class WeatherSnapshot(
    val code: Int,
    val description: String,
    val temperatureC: Double,
    val humidityPercent: Int,
    val surfacePressureMmHg: Double,
    val precipitationMm: Double,
    val windSpeedKmh: Double,
    val cloudCoverPercent: Int,
    val fetchedAt: Long = System.currentTimeMillis()
)
