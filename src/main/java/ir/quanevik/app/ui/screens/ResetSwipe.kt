/*
 * Animates the swipe offset back to zero, suspending until the animation finishes.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetSwipe(swipeX: Animatable<Float, AnimationVector1D>) {
    swipeX.animateTo(0f)
}
