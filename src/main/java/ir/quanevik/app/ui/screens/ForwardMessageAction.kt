/*
 * Forwards one chat message into a conversation as a no-argument callable, running the API call on
 * the given scope. A shared busy flag brackets the request; success reports the conversation id
 * via onForwarded, failure logs and fills errorState.
 */
package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.ChatMessage
import ir.quanevik.app.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ForwardMessageAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val token: String,
    private val conversation: Conversation,
    private val message: ChatMessage,
    private val onForwarded: (Int) -> Unit,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Raised before launching, so it is already true when invoke returns.
        busy.value = true
        scope.launch {
            val r = Api.forwardMessage(token, conversation.id, message.id)
            busy.value = false
            if (r.ok) onForwarded(conversation.id)
            else {
                Log.w(
                    "ChatScreens",
                    "forwardMessage(${message.id}→${conversation.id}) failed: ${r.code} ${r.error}",
                )
                // Uses a fixed fallback text when the response carries no error.
                errorState.value = r.error ?: "هدایت پیام انجام نشد."
            }
        }
    }
}
