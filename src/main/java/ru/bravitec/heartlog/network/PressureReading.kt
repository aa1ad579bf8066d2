/*
 * Systolic, diastolic and pulse only, without AnalysisReading's timestamp and weather fields.
 */
package ru.bravitec.heartlog.network

data class PressureReading(
    val systolic: Int,
    val diastolic: Int,
    val pulse: Int,
)
