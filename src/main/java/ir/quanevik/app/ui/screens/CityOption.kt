package ir.quanevik.app.ui.screens

/** گزینهٔ شهر در انتخابگر (شهر و استان). */
internal data class CityOption(val city: String, val province: String)
