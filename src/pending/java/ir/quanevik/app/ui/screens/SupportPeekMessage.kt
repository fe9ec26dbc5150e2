package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.ChatMessage

/**
 * Pairs a ChatMessage with its sender's name, which may be null.
 */
private data class SupportPeekMessage(
    val message: ChatMessage,
    val senderName: String?,
    val fromSubject: Boolean,
)
