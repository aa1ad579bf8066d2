/*
 * Click handler object that, when invoked, hands the stored minutes and change callback to
 * showTimePicker.
 */
package ru.bravitec.heartlog.ui

import android.content.Context

internal class PressureReminderTimeClick(
    private val context: Context,
    private val timeMinutes: Int,
    private val onTimeChange: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        showTimePicker(context, timeMinutes, onTimeChange)
    }
}
