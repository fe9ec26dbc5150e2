package ir.quanevik.app.data

/** A neighborhood with optional access, amenities and quiet values. */
data class Neighborhood(
    val name: String,
    val access: Int?,
    val amenities: Int?,
    val quiet: Int?,
)
