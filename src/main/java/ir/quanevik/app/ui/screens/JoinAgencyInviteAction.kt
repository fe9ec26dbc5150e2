/*
 * Callable action that accepts one agency invite inside a coroutine and reports the outcome
 * through the flash or error state.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinAgencyInviteAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val token: String,
    private val id: Int,
    private val agencyName: String,
    private val onJoined: () -> Unit,
    private val flash: MutableState<String?>,
    private val invites: MutableState<List<Pair<Int, String>>>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Raised before launching, so the busy flag is already set while the coroutine is pending.
        busy.value = true
        scope.launch {
            val r = Api.acceptInvite(token, id)
            // Lowered before the result is checked, so it clears on success and on failure.
            busy.value = false
            if (r.ok) {
                flash.value = "به آژانس $agencyName پیوستید"
                // Refreshes the invite list before onJoined is notified.
                loadInvites(token, invites)
                onJoined()
            } else error.value = r.error
        }
    }
}
