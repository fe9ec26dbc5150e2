/*
 * Binds the scope, message list, token, conversation id and error state into a (ChatMessage,
 * String) -> Unit. A reaction handler then passes only the message and reaction string on to
 * reactTo.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.ChatMessage

import kotlinx.coroutines.CoroutineScope

internal class ChatThreadReact(
    private val scope: CoroutineScope,
    private val messages: MutableState<List<ChatMessage>>,
    private val token: String,
    private val conversationId: Int,
    private val error: MutableState<String?>,
) : Function2<ChatMessage, String, Unit> {
    override fun invoke(
        message: ChatMessage,
        reaction: String,
    ) {
        reactTo(scope, messages, token, conversationId, error, message, reaction)
    }
}
