package ir.quanevik.app.ui.screens

/** نقطهٔ جغرافیایی. */
private data class GeoPoint(val lat: Double, val lng: Double)
