/*
 * Wraps jumpToMessage as an (Int) -> Unit that holds the displayed rows, scope, list state and
 * flash state, so callers pass only a message id.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class ChatThreadJumpToMessage(
    private val displayed: List<ChatRow>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val flash: MutableState<String?>,
) : Function1<Int, Unit> {
    override fun invoke(messageId: Int) {
        jumpToMessage(displayed, scope, listState, flash, messageId)
    }
}
