/*
 * Bundles the scope, token, conversation id, both message lists, flash state and error state into
 * a (ChatMessage) -> Unit. UI code can then hand over a single pin callback, and togglePin
 * receives the clicked message last, after the captured values in constructor order.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.ChatMessage

import kotlinx.coroutines.CoroutineScope

internal class ChatThreadTogglePin(
    private val scope: CoroutineScope,
    private val token: String,
    private val conversationId: Int,
    private val messages: MutableState<List<ChatMessage>>,
    private val pinnedMessages: MutableState<List<ChatMessage>>,
    private val flash: MutableState<String?>,
    private val error: MutableState<String?>,
) : Function1<ChatMessage, Unit> {
    override fun invoke(message: ChatMessage) {
        togglePin(
            scope,
            token,
            conversationId,
            messages,
            pinnedMessages,
            flash,
            error,
            message,
        )
    }
}
