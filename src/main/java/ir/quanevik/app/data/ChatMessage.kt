package ir.quanevik.app.data

/**
 * Only id, mine, kind, text, attachment and at have no default and must be passed, even when null.
 * Data-class equality and copy() cover every field, lists included.
 */
data class ChatMessage(
    val id: Int,
    val mine: Boolean,
    val senderId: Int? = null,
    val kind: String,
    val text: String,
    val attachment: String?,
    val at: String?,
    val replyTo: ReplyQuote? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val edited: Boolean = false,
    // Original file name and byte size of the attachment, when known.
    val attachmentName: String? = null,
    val attachmentSize: Long? = null,
    val groupKey: String? = null,
    val forwarded: Boolean = false,
    val pinnedAt: String? = null,
    val listings: List<ChatListing> = emptyList(),
    val reactions: List<ChatReaction> = emptyList(),
    val deleted: Boolean = false,
    val mentions: List<Int> = emptyList(),
    val poll: ChatPoll? = null,
    val scheduledAt: String? = null,
    val scheduledAtText: String? = null,
    val seenCount: Int? = null,
    // Delivery state of the message; SENT unless set otherwise.
    val sendState: SendState = SendState.SENT,
)
