/*
 * Sends the invite form's phone and name to the server, then clears the inviting flag and updates
 * the form and lists from the result.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.AgencyAgent
import ir.quanevik.app.data.AgentInvite
import ir.quanevik.app.data.Api

internal suspend fun submitAgentInvite(
    token: String?,
    invitePhone: MutableState<String>,
    inviteName: MutableState<String>,
    inviting: MutableState<Boolean>,
    agents: MutableState<List<AgencyAgent>?>,
    invites: MutableState<List<AgentInvite>?>,
    myTour: MutableIntState,
    myBump: MutableIntState,
    error: MutableState<String?>,
    forbidden: MutableState<Boolean>,
) {
    val phone = invitePhone.value
    val name = inviteName.value
    // A name that is blank, such as only spaces, is sent as null rather than as whitespace.
    val r = Api.inviteAgent(token, phone, name.ifBlank { null })
    // Cleared before r.ok is checked, so it ends up false on both success and failure.
    setInviting(inviting, false)
    if (r.ok) {
        // The form is emptied only on success, so a failed invite keeps the typed phone and name.
        setInvitePhone(invitePhone, "")
        setInviteName(inviteName, "")
        loadAgencyAgents(token, agents, invites, myTour, myBump, error, forbidden)
    } else setError(error, r.error)
}
