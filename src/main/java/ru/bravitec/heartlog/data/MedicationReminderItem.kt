/*
 * Reminder fields together with the name of their medication, in one flat row.
 */
package ru.bravitec.heartlog.data

data class MedicationReminderItem(
    val id: Long,
    val medicationId: Long,
    val medicationName: String,
    val timeMinutes: Int,
    val enabled: Boolean
)
