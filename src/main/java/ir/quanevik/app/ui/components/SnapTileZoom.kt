package ir.quanevik.app.ui.components

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Commit a new whole tile zoom for [z]. Small steps are debounced by 140 ms,
 * but jumps of more than 1.5 levels are applied immediately.
 */
internal suspend fun snapTileZoom(z: Float, tileZoom: MutableIntState) {
    val target = z.roundToInt().coerceIn(MAP_MIN_ZOOM.toInt(), MAP_MAX_ZOOM.toInt())
    if (target == tileZoom.intValue) return
    // Measured from raw z, not the rounded target. From 10, z 11.6 jumps at once, while z 11.4
    // waits.
    if (abs(z - tileZoom.intValue) > 1.5f) {
        tileZoom.intValue = target
        return
    }
    // If the coroutine is cancelled during the delay, this target is never applied.
    delay(140)
    tileZoom.intValue = target
}
