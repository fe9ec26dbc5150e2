package ir.quanevik.app.data

/** A listing owned by the current user. */
data class MyListing(
    val id: Int,
    val slug: String,
    val title: String,
    val referenceCode: String?,
    val status: String,
    val statusText: String,
    val rejectionReason: String?,
    val typeName: String?,
    val priceLines: List<String>,
    val bedrooms: Int?,
    val areaBuilt: Int?,
    val city: String?,
    val district: String?,
    val coverImage: String?,
    val has360: Boolean,
    val virtualTourStatus: String?,
    val canBump: Boolean,
    val bumpCooldownSeconds: Int,
    val createdAtText: String,
    /** Whether the listing can be deleted. */
    val canDelete: Boolean = false,
)
