/*
 * Lazy-list item content that draws a navigation row with a schedule icon and the
 * pressure-measurement title. Tapping the row asks onOpen for the pressure settings page.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable

internal class SettingsPressureRow(private val onOpen: (SettingsPage) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsNavigationRow(
            icon = Icons.Outlined.Schedule,
            title = "Измерение давления"
        ) { onOpen(SettingsPage.PRESSURE) }
    }
}
