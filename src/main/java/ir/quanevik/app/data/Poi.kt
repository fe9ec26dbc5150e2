package ir.quanevik.app.data

/** A point of interest with an optional distance text. */
data class Poi(val name: String, val distance: String? = null)
