/*
 * Adapts closePoll to a one-argument callback that takes the poll. The scope, token, conversation
 * id and shared Compose states are captured here, so the caller does not have to pass them.
 */
package ir.quanevik.app.ui.screens

class ClosePollAction(private val scope: kotlinx.coroutines.CoroutineScope, private val pollBusyId: androidx.compose.runtime.MutableState<Int?>, private val token: String, private val conversationId: Int, private val messages: androidx.compose.runtime.MutableState<List<ir.quanevik.app.data.ChatMessage>>, private val flash: androidx.compose.runtime.MutableState<String?>, private val error: androidx.compose.runtime.MutableState<String?>) : Function1<ir.quanevik.app.data.ChatPoll, Unit> {
    public override fun invoke(poll: ir.quanevik.app.data.ChatPoll) {
            // The poll is the only value not fixed at construction, and it goes last.
            closePoll(scope, pollBusyId, token, conversationId, messages, flash, error, poll)
    }
}
