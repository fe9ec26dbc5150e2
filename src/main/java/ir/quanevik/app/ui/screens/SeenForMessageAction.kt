/*
 * No-argument callback that passes only the id of the captured message m, not the message itself,
 * to setSeenForMessage.
 */
package ir.quanevik.app.ui.screens

class SeenForMessageAction(private val m: ir.quanevik.app.data.ChatMessage, private val seenForMessage: androidx.compose.runtime.MutableState<Int?>) : Function0<Unit> {
    public override fun invoke() {
            setSeenForMessage(seenForMessage, m.id)
    }
}
