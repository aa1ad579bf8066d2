/*
 * Click handler that requests the notifications settings page through the onOpen callback.
 */
package ru.bravitec.heartlog.ui

internal class SettingsNotificationsClick(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.NOTIFICATIONS)
    }
}
