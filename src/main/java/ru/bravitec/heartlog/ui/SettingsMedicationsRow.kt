/*
 * Lazy-list item content that draws a navigation row with a pharmacy icon and the medications
 * title. Its tap handler calls onOpen with the medications page, the same page
 * SettingsMedicationsClick opens.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalPharmacy
import androidx.compose.runtime.Composable

internal class SettingsMedicationsRow(private val onOpen: (SettingsPage) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsNavigationRow(icon = Icons.Outlined.LocalPharmacy, title = "Приём препаратов") {
            onOpen(
                SettingsPage.MEDICATIONS
            )
        }
    }
}
