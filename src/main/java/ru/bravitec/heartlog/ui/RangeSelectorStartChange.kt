package ru.bravitec.heartlog.ui

import java.time.LocalDate

/**
 * Keeps the range valid from the start side. The end it checks against is fixed when this object
 * is built.
 */
internal class RangeSelectorStartChange(
    private val onStart: (LocalDate) -> Unit,
    private val end: LocalDate
) : (LocalDate) -> Unit {
    /**
     * A date equal to the end passes through as is. With end on the 10th, picking the 12th sends
     * the 10th.
     */
    override fun invoke(date: LocalDate) {
        // The start date never moves past the end date
        onStart(if (date > end) end else date)
    }
}
