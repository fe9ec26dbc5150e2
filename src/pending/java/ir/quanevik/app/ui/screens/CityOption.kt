package ir.quanevik.app.ui.screens

/** گزینهٔ شهر در انتخابگر (شهر و استان). */
private data class CityOption(val city: String, val province: String)
