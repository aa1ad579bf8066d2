package ru.bravitec.heartlog.data

/**
 * Each reminder belongs to one medication through medicationId and starts enabled.
 */
data class MedicationReminderEntity(
    val id: Long = 0,
    val medicationId: Long,
    val timeMinutes: Int,
    val enabled: Boolean = true
)
