package ir.quanevik.app.data

/** Dashboard summary counts. */
data class DashboardStats(
    val role: String,
    val isStaff: Boolean,
    val favorites: Int,
    val unreadNotifications: Int,
    val listings: Int,
    val published: Int,
    val pending: Int,
    val leads: Int,
    val newLeads: Int,
    val bookedTours: Int,
    val tourCredits: Int,
    // Remaining boost ("bump") credits.
    val bumpCredits: Int,
    val agencyName: String?,
    val agencyStatus: String?,
    // Subscription summary; each value may be null.
    val subscriptionPlan: String?,
    val subscriptionEndsText: String?,
    val subscriptionDaysLeft: Int?
)
