/*
 * One blood pressure and pulse reading with a measuredAtIso text timestamp and optional weather
 * fields, each null unless given.
 */
package ru.bravitec.heartlog.network

data class AnalysisReading(
    val systolic: Int,
    val diastolic: Int,
    val pulse: Int,
    val measuredAtIso: String,
    val weatherDescription: String? = null,
    val temperatureC: Double? = null,
    val humidityPercent: Int? = null,
    val surfacePressureMmHg: Double? = null,
    val precipitationMm: Double? = null,
    val windSpeedKmh: Double? = null,
    val cloudCoverPercent: Int? = null,
)
