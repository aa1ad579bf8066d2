/*
 * Lazy-list item content that draws a navigation row with a notifications icon and the
 * notifications title. Its tap handler calls onOpen with the notifications page, the same page
 * SettingsNotificationsClick opens.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable

internal class SettingsNotificationsRow(private val onOpen: (SettingsPage) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsNavigationRow(icon = Icons.Outlined.Notifications, title = "Уведомления") {
            onOpen(
                SettingsPage.NOTIFICATIONS
            )
        }
    }
}
