/*
 * Sealed, so a when over these stages needs no else; only Result carries a measurement.
 */
package ru.bravitec.heartlog.ui

import ru.bravitec.heartlog.data.MeasurementEntity

sealed interface CaptureStage {
    data object Queued : CaptureStage
    data object Processing : CaptureStage
    data class Result(val measurement: MeasurementEntity) : CaptureStage
}
