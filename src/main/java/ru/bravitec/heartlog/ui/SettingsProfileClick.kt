/*
 * Click handler that requests the profile settings page through the onOpen callback.
 */
package ru.bravitec.heartlog.ui

internal class SettingsProfileClick(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.PROFILE)
    }
}
