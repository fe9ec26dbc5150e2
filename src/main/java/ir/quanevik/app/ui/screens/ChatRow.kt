/*
 * Pairs a ChatMessage with an optional list of messages grouped with it.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.ChatMessage

internal data class ChatRow(val m: ChatMessage, val album: List<ChatMessage>?)
