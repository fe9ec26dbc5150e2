/*
 * Turns cancelAgentInvite into a () -> Unit callback that launches it in the supplied coroutine
 * scope each time it is invoked.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.AgencyAgent
import ir.quanevik.app.data.AgentInvite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The lambda does not wait for the cancel request, so its outcome shows up later only through the
 * state holders passed in.
 */
internal fun cancelAgentInviteAction(
    scope: CoroutineScope,
    token: String?,
    inv: AgentInvite,
    agents: MutableState<List<AgencyAgent>?>,
    invites: MutableState<List<AgentInvite>?>,
    myTour: MutableIntState,
    myBump: MutableIntState,
    error: MutableState<String?>,
    forbidden: MutableState<Boolean>,
): () -> Unit = { scope.launch { cancelAgentInvite(token, inv, agents, invites, myTour, myBump, error, forbidden) } }
