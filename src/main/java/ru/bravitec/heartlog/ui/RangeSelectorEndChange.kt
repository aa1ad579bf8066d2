package ru.bravitec.heartlog.ui

import java.time.LocalDate

/**
 * Keeps the range valid from the end side. The start it checks against is fixed when this object
 * is built.
 */
internal class RangeSelectorEndChange(
    private val onEnd: (LocalDate) -> Unit,
    private val start: LocalDate
) : (LocalDate) -> Unit {
    /**
     * A date equal to the start passes through as is. With start on the 10th, picking the 8th
     * sends the 10th.
     */
    override fun invoke(date: LocalDate) {
        // The end date never moves before the start date
        onEnd(if (date < start) start else date)
    }
}
