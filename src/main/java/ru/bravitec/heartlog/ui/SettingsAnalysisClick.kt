/*
 * Click handler that requests the analysis settings page through the onOpen callback.
 */
package ru.bravitec.heartlog.ui

internal class SettingsAnalysisClick(private val onOpen: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onOpen(SettingsPage.ANALYSIS)
    }
}
