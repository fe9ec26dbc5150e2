package ir.quanevik.app.data

// ── Notifications ──────────────────────────────────────────────────────────

data class AppNotification(
    val id: Int,
    val type: String?,
    val title: String,
    val body: String?,
    val read: Boolean,
    val createdAtText: String?,
    val target: NotificationTarget?,
)
