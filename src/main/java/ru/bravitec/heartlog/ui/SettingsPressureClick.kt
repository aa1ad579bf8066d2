/*
 * Click handler that requests the pressure settings page through the onOpen callback.
 */
package ru.bravitec.heartlog.ui

internal class SettingsPressureClick(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.PRESSURE)
    }
}
