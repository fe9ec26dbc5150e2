/*
 * Cancels one agent invite on the server by its id; success reloads agents and invites with
 * loadAgencyAgents, and failure stores r.error through setError.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.AgencyAgent
import ir.quanevik.app.data.AgentInvite
import ir.quanevik.app.data.Api

internal suspend fun cancelAgentInvite(
    token: String?,
    inv: AgentInvite,
    agents: MutableState<List<AgencyAgent>?>,
    invites: MutableState<List<AgentInvite>?>,
    myTour: MutableIntState,
    myBump: MutableIntState,
    error: MutableState<String?>,
    forbidden: MutableState<Boolean>,
) {
    // Only inv.id is sent, and no other field of the invite is read here.
    val r = Api.cancelInvite(token, inv.id)
    if (r.ok) loadAgencyAgents(token, agents, invites, myTour, myBump, error, forbidden)
    else setError(error, r.error)
}
