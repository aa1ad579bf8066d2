/*
 * Supplies one fixed tab-switch animation whichever tabs are involved. The incoming tab fades in
 * over 180 ms while the outgoing one fades out over 120 ms, and both start together.
 */
package ru.bravitec.heartlog.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

internal object TabTransition : (AnimatedContentTransitionScope<AppTab>) -> ContentTransform {
  override fun invoke(scope: AnimatedContentTransitionScope<AppTab>): ContentTransform {
    return fadeIn(tween(180)).togetherWith(fadeOut(tween(120)))
  }
}
