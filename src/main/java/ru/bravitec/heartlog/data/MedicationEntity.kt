package ru.bravitec.heartlog.data

/**
 * A named medication; reminders point to it through medicationId.
 */
data class MedicationEntity(
    val id: Long = 0,
    val name: String
)
