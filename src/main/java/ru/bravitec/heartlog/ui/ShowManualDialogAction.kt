/*
 * Only sets the shared manual-dialog flag to true; nothing here clears it.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.runtime.MutableState

internal class ShowManualDialogAction(private val showManualDialogState: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showManualDialogState.value = true
  }
}
