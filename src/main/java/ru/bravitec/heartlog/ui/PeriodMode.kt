/*
 * Declares three period modes, with RANGE distinct from the two fixed spans.
 */
package ru.bravitec.heartlog.ui

enum class PeriodMode { WEEK, MONTH, RANGE }
