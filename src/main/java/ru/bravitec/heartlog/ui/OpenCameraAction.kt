/*
 * Only sets the shared camera flag to true; nothing here sets it back to false.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.runtime.MutableState

internal class OpenCameraAction(private val cameraOpenState: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    cameraOpenState.value = true
  }
}
