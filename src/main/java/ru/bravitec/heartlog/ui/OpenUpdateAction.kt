/*
 * Stores the offered version as dismissed, then opens its download link. Invoke only while the
 * status is UpdateStatus.Available, or the cast throws.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import ru.bravitec.heartlog.UpdateStatus

internal class OpenUpdateAction(
  private val updateStatus: UpdateStatus,
  private val uriHandler: UriHandler,
  private val dismissedUpdateVersionState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    dismissedUpdateVersionState.value = (updateStatus as UpdateStatus.Available).versionName
    // The earlier cast smart-casts updateStatus here, so downloadUrl needs no second cast.
    uriHandler.openUri(updateStatus.downloadUrl)
  }
}
