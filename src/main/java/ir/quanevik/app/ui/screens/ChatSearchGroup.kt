/*
 * Collects one conversation's search matches with optional peer details, the match count and the
 * hits.
 */
package ir.quanevik.app.ui.screens

data class ChatSearchGroup(
    val conversationId: Int,
    val peerId: Int?,
    val peerName: String?,
    val peerAvatar: String?,
    val peerRole: String?,
    val lastMessageAt: String?,
    val count: Int,
    val messages: List<ChatSearchHit>,
)
