/*
 * A suspending entry point for reloading the agents screen, which forwards the token and every
 * state holder unchanged to agencyAgentsScreenLoad.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.AgencyAgent
import ir.quanevik.app.data.AgentInvite

// Coroutine body that reloads the agents screen state.
internal suspend fun loadAgencyAgents(
    token: String?,
    agentsState: MutableState<List<AgencyAgent>?>,
    invitesState: MutableState<List<AgentInvite>?>,
    myTourState: MutableIntState,
    myBumpState: MutableIntState,
    errorState: MutableState<String?>,
    forbiddenState: MutableState<Boolean>,
) {
    // The nullable token passes through as is, so null handling and all state writes belong to
    // agencyAgentsScreenLoad.
    agencyAgentsScreenLoad(token, agentsState, invitesState, myTourState, myBumpState, errorState, forbiddenState)
}
