/*
 * Composable function object that renders a reminder time, given in minutes, as bold padded text
 * through formatTime. The text colour depends on the enabled flag. Both values are fixed at
 * construction, so a changed time or enabled state needs a new instance.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class PressureReminderTimeText(
    private val timeMinutes: Int,
    private val enabled: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            formatTime(timeMinutes),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            // Greyed out while the reminder is disabled
            color = if (enabled) Terracotta else Color(0xFF89928F),
            fontWeight = FontWeight.Bold
        )
    }
}
