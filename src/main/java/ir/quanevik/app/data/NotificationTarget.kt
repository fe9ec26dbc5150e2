package ir.quanevik.app.data

/** Screen a notification points to, with an optional id or slug. */
data class NotificationTarget(
    val screen: String,
    val id: Int?,
    val slug: String?,
)
