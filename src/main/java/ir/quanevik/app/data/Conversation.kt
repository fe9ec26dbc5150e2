package ir.quanevik.app.data

/** A chat thread in the conversation list, one-to-one or a group. */
data class Conversation(
    val id: Int,
    val peerId: Int?,
    val peerName: String?,
    val peerAvatar: String?,
    val unread: Int,
    val lastMessageAt: String?,
    val lastMessage: String?,
    val lastMessageKind: String?,
    val peerRole: String?,
    val peerAgencyName: String?,
    val pinned: Boolean,
    val archived: Boolean,
    val peerUnread: Int,
    val peerLastSeenAt: String?,
    val peerBlocked: Boolean,
    val muted: Boolean,
    val peerVerified: Boolean,
    val pinnedMessage: String?,
    val peerRoleLabel: String?,
    val peerIsSupport: Boolean,
    val ticketBadge: TicketBadge,
    val isGroup: Boolean,
    val memberCount: Int,
)
