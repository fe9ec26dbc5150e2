/*
 * Bundles a chat message with its on-screen bounds and tail flag; album, sender name and colour
 * are null unless given.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import ir.quanevik.app.data.ChatMessage

internal data class MenuTarget(
    val message: ChatMessage,
    val bounds: Rect,
    val tail: Boolean,
    val album: List<ChatMessage>? = null,
    val senderName: String? = null,
    val senderColor: Color? = null,
)
