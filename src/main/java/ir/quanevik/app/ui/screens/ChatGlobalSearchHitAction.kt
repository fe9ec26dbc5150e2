/*
 * Binds one search hit and its group into a no-argument callback.
 */
package ir.quanevik.app.ui.screens

internal class ChatGlobalSearchHitAction(
    private val onOpen: (ChatSearchGroup, Int) -> Unit,
    private val group: ChatSearchGroup,
    private val hit: ChatSearchHit,
) : () -> Unit {
    override fun invoke() {
        // Only the hit's id reaches the handler.
        onOpen(group, hit.id)
    }
}
