/*
 * Stores the offered update's version name as dismissed; invoke only while the status is
 * UpdateStatus.Available, or the cast throws.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.runtime.MutableState

import ru.bravitec.heartlog.UpdateStatus

internal class DismissUpdateAction(
  private val updateStatus: UpdateStatus,
  private val dismissedUpdateVersionState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    dismissedUpdateVersionState.value = (updateStatus as UpdateStatus.Available).versionName
  }
}
