/*
 * Wraps a cancel request for one scheduled message as a no-argument callback. It captures the
 * message, coroutine scope, session token, conversation id and the Compose states that
 * cancelScheduled receives, and passes the message last.
 */
package ir.quanevik.app.ui.screens

class CancelScheduledAction(private val m: ir.quanevik.app.data.ChatMessage, private val scope: kotlinx.coroutines.CoroutineScope, private val cancellingScheduled: androidx.compose.runtime.MutableState<Int?>, private val token: String, private val conversationId: Int, private val messages: androidx.compose.runtime.MutableState<List<ir.quanevik.app.data.ChatMessage>>, private val flash: androidx.compose.runtime.MutableState<String?>, private val error: androidx.compose.runtime.MutableState<String?>) : Function0<Unit> {
    public override fun invoke() {
            cancelScheduled(scope, cancellingScheduled, token, conversationId, messages, flash, error, m)
    }
}
