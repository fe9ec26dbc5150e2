/*
 * No-argument callback that hands the captured message m to setReplyTo, targeting the replyTo
 * state.
 */
package ir.quanevik.app.ui.screens

class ReplyToMessageAction(private val m: ir.quanevik.app.data.ChatMessage, private val replyTo: androidx.compose.runtime.MutableState<ir.quanevik.app.data.ChatMessage?>) : Function0<Unit> {
    public override fun invoke() {
            setReplyTo(replyTo, m)
    }
}
