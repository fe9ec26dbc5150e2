/*
 * Turns a drag gesture into a thinned list of points in the shared drawPoints list. The caller
 * reads that list as it grows, and commitArea runs when the drag ends. A cancelled drag clears the
 * points and turns drawMode off.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DrawGestureHandler(
    private val drawPoints: SnapshotStateList<Offset>,
    private val commitArea: () -> Unit,
    private val drawMode: MutableState<Boolean>,
    private val stepPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each drag start clears the list first, so it only ever holds the current stroke,
        // beginning at the touch-down point.
        detectDragGestures(
            onDragStart = { start -> drawPoints.clear(); drawPoints.add(start) },
            onDragEnd = { commitArea() },
            onDragCancel = { drawPoints.clear(); drawMode.value = false },
            onDrag = { change, _ ->
                // Only record a new point once the pointer has moved at least stepPx
                val last = drawPoints.lastOrNull()
                if (last == null || (change.position - last).getDistance() >= stepPx) {
                    // With stepPx 8, a move 5px from the last point is skipped and a move of 10px
                    // is recorded. The change is consumed either way.
                    drawPoints.add(change.position)
                }
                change.consume()
            }
        )
    }
}
