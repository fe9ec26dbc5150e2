/*
 * Keeps a map's center and zoom as Compose snapshot state, so composables reading them recompose
 * on change; the constructor and moveTo clamp zoom to the min–max bounds.
 */
package ir.quanevik.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * State نقشه (مرکز + زوم). زوم همیشه در بازهٔ ۴ تا ۱۸ نگه داشته می‌شود.
 */
class MapState(lat: Double = DEFAULT_LAT, lng: Double = DEFAULT_LNG, zoom: Float = 12f) {
    var lat by mutableStateOf(lat)
    var lng by mutableStateOf(lng)
    var zoom by mutableFloatStateOf(zoom.coerceIn(MAP_MIN_ZOOM, MAP_MAX_ZOOM))

    /**
     * Zoom defaults to the current value, so a call with only coordinates pans without changing
     * zoom.
     */
    fun moveTo(lat: Double, lng: Double, zoom: Float = this.zoom) {
        this.lat = lat
        this.lng = lng
        this.zoom = zoom.coerceIn(MAP_MIN_ZOOM, MAP_MAX_ZOOM)
    }
}
