package ir.quanevik.app.ui.screens

/**
 * Result of picking a chat attachment: either ready file bytes with metadata or a rejection
 * message.
 */
internal sealed interface ChatDocument {
    class Ready(
        val bytes: ByteArray,
        val filename: String,
        val mime: String,
        val size: Long,
    ) : ChatDocument

    data class Rejected(val message: String) : ChatDocument
}
