package ir.quanevik.app.ui.screens

/** نقطهٔ جغرافیایی. */
internal data class GeoPoint(val lat: Double, val lng: Double)
