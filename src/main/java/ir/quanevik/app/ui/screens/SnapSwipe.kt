/*
 * Moves the swipe offset straight to the given value without animating, stopping any running
 * animation.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapSwipe(swipeX: Animatable<Float, AnimationVector1D>, next: Float) {
    swipeX.snapTo(next)
}
