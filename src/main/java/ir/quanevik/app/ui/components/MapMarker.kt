/*
 * Marker value with id, coordinates and label; count defaults to one and slug to null.
 */
package ir.quanevik.app.ui.components

data class MapMarker(
    val id: String,
    val lat: Double,
    val lng: Double,
    val label: String,
    val count: Int = 1,
    val slug: String? = null,
)
