/*
 * Lazy-list item content that draws a navigation row with a lightbulb icon and the analysis title.
 * Tapping the row asks onOpen for the analysis settings page.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.runtime.Composable

internal class SettingsAnalysisRow(private val onOpen: (SettingsPage) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsNavigationRow(
            icon = Icons.Outlined.Lightbulb,
            title = "Анализ (BETA)"
        ) { onOpen(SettingsPage.ANALYSIS) }
    }
}
