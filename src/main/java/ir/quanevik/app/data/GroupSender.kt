package ir.quanevik.app.data

/** A group member as shown beside their messages. */
data class GroupSender(
    val name: String,
    val avatar: String?,
    val isAdmin: Boolean,
    val roleLabel: String?,
    val left: Boolean,
)
