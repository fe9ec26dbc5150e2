/*
 * Adapts votePoll to a callback of a poll and a choice. The scope, busy-poll state, token,
 * conversation id, messages state and error state are fixed at construction.
 */
package ir.quanevik.app.ui.screens

class VotePollAction(private val scope: kotlinx.coroutines.CoroutineScope, private val pollBusyId: androidx.compose.runtime.MutableState<Int?>, private val token: String, private val conversationId: Int, private val messages: androidx.compose.runtime.MutableState<List<ir.quanevik.app.data.ChatMessage>>, private val error: androidx.compose.runtime.MutableState<String?>) : Function2<ir.quanevik.app.data.ChatPoll, Int, Unit> {
    public override fun invoke(poll: ir.quanevik.app.data.ChatPoll, choice: Int) {
            // Unlike closePoll, votePoll receives no flash state.
            votePoll(scope, pollBusyId, token, conversationId, messages, error, poll, choice)
    }
}
