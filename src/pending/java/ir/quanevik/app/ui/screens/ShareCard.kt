package ir.quanevik.app.ui.screens

import android.graphics.Canvas

private const val TAG = "ShareCard"

/** Draw a block with the canvas translated by (dx,dy), restoring the matrix after. */
private inline fun Canvas.withTranslate(dx: Float, dy: Float, block: Canvas.() -> Unit) {
    // Restoring to this save count also undoes any unbalanced saves left by block.
    val save = save()
    try {
        translate(dx, dy)
        block()
    } finally { restoreToCount(save) }
}
