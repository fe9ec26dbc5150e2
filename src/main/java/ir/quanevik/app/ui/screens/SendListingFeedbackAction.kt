/*
 * Adapts sendListingFeedback to a three-argument callback. The id, score and flag vary with each
 * call, while the scope, messages state, token and error state are fixed when the object is built.
 */
package ir.quanevik.app.ui.screens

class SendListingFeedbackAction(private val scope: kotlinx.coroutines.CoroutineScope, private val messages: androidx.compose.runtime.MutableState<List<ir.quanevik.app.data.ChatMessage>>, private val token: String, private val error: androidx.compose.runtime.MutableState<String?>) : Function3<Int, Int, Boolean, Unit> {
    public override fun invoke(id: Int, score: Int, flag: Boolean) {
            sendListingFeedback(scope, messages, token, error, id, score, flag)
    }
}
