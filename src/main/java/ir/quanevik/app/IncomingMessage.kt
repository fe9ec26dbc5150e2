package ir.quanevik.app

/** پیام ورودی تازه. */
data class IncomingMessage(
    val conversationId: Int,
    val peerName: String,
    val peerAvatar: String?,
    val peerId: Int?,
    val preview: String,
)
