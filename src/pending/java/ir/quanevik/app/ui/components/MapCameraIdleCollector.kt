package ir.quanevik.app.ui.components

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Reports the visible map bounds to [onCameraIdle]; skipped while the view
 * has no size yet.
 */
internal class MapCameraIdleCollector<T>(
    private val state: MapState,
    private val tileBasePx: Float,
    private val onCameraIdle: (MapBounds) -> Unit,
    private val viewW: MutableIntState,
    private val viewH: MutableIntState,
) : FlowCollector<List<Double>> {
    override suspend fun emit(value: List<Double>) {
        // With no measured size, the bounds would collapse to a single point.
        if (viewW.intValue == 0 || viewH.intValue == 0) return
        // On-screen lng/lat bounds of the current view.
        val tz = state.zoom.roundToInt().coerceIn(4, 18)
        // For zoom 12.3, tz is 12 and sc = 2^0.3 ≈ 1.23. A 1080 px wide view then spans about 878
        // world px.
        val sc = 2.0.pow((state.zoom - tz).toDouble())
        val world = tileBasePx * 2.0.pow(tz)
        val cX = lngToWorldX(state.lng, world)
        val cY = latToWorldY(state.lat, world)
        // Dividing by sc turns screen pixels into world pixels at tile zoom tz.
        val halfW = viewW.intValue / 2.0 / sc
        val halfH = viewH.intValue / 2.0 / sc
        onCameraIdle(
            MapBounds(
                south = worldYToLat(cY + halfH, world),
                west = worldXToLng(cX - halfW, world),
                north = worldYToLat(cY - halfH, world),
                east = worldXToLng(cX + halfW, world),
                zoom = tz,
            )
        )
    }
}
