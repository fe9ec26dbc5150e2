package ir.quanevik.app.ui.screens

import androidx.compose.ui.graphics.Color

/** One sparkle particle. */
internal data class Spark(
    val x: Float,        // horizontal position
    val y0: Float,       // starting vertical offset
    val radiusDp: Float,
    val speed: Float,
    val drift: Float,    // horizontal oscillation amplitude
    val alpha: Float,    // base brightness
    val color: Color,
)
