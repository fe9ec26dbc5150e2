package ir.quanevik.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/**
 * Snaps the portrait tilt by the drag delta, each axis clamped to -20..20.
 */
internal suspend fun tiltCreatorPortrait(
    tiltX: Animatable<Float, AnimationVector1D>,
    drag: Offset,
    tiltY: Animatable<Float, AnimationVector1D>,
) {
    // Vertical drag drives tiltX with its sign inverted, so a drag of 70 lowers tilt by 10.
    tiltX.snapTo((tiltX.value - drag.y / 7f).coerceIn(-20f, 20f))
    tiltY.snapTo((tiltY.value + drag.x / 7f).coerceIn(-20f, 20f))
}
