/*
 * Seven settings page values; ROOT is declared first, so its ordinal is zero.
 */
package ru.bravitec.heartlog.ui

enum class SettingsPage {
    ROOT,
    ANALYSIS,
    PRESSURE,
    MEDICATIONS,
    NOTIFICATIONS,
    PROFILE,
    ABOUT
}
