/*
 * One point of a heat layer, with coordinates, name, per-meter value and count.
 */
package ir.quanevik.app.ui.screens

internal data class HeatCell(
    val lat: Double,
    val lng: Double,
    val name: String,
    val perMeter: Long,
    val count: Int,
)
