package ir.quanevik.app.data

/** A subscription plan. */
data class Plan(
    val id: Int,
    val name: String,
    val description: String?,
    val kind: String,
    val price: Long,
    val durationDays: Int,
    val listingLimit: Int?,
    val tourCredits: Int,
    val bumpCredits: Int,
    val buyable: Boolean,
)
