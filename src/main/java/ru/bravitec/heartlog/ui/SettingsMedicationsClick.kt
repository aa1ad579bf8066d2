/*
 * Click handler that requests the medications settings page through the onOpen callback.
 */
package ru.bravitec.heartlog.ui

internal class SettingsMedicationsClick(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.MEDICATIONS)
    }
}
