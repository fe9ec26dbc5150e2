/*
 * Renders one pending invite or join request as a row showing the name or formatted phone, a
 * subtitle that depends on kind, and trailing buttons. Cancel appears for every invite, while
 * approve appears only when kind equals "request". Each callback comes from
 * approveAgentInviteAction or cancelAgentInviteAction, which receive the scope, token, invite and
 * all shared screen state holders, so the row itself only wires those actions to buttons.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.data.AgencyAgent
import ir.quanevik.app.data.AgentInvite
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary

import kotlinx.coroutines.CoroutineScope

// A pending invite or join request row; requests get an extra approve button.
@Composable
internal fun AgentInviteRow(
    invite: AgentInvite,
    scope: CoroutineScope,
    token: String,
    agentsState: MutableState<List<AgencyAgent>?>,
    invitesState: MutableState<List<AgentInvite>?>,
    myTourState: MutableIntState,
    myBumpState: MutableIntState,
    errorState: MutableState<String?>,
    forbiddenState: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the text column take all width the buttons leave, which pushes the
        // buttons to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null name falls back to the phone passed through fa.
            Text(
                text = invite.name ?: fa(invite.phone),
                color = textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            // Only the exact kind "request" gets the request label, and any other value, including
            // unknown kinds, is shown as an invite.
            Text(
                text =
                    if (invite.kind == "request") "درخواست همکاری · ${fa(invite.phone)}"
                    else "دعوت‌شده · ${fa(invite.phone)}",
                color = textMuted,
                fontSize = 11.sp,
            )
        }
        if (invite.kind == "request") {
            // Keyed on scope, token and invite, so recompositions reuse one callback until one of
            // these changes; the state holders are not keys, so the ones first captured stay in
            // use.
            val approve = remember(scope, token, invite) {
                approveAgentInviteAction(
                    scope, token, invite, agentsState, invitesState,
                    myTourState, myBumpState, errorState, forbiddenState
                )
            }
            MiniButton(label = "تأیید", onClick = approve)
            Spacer(Modifier.width(8.dp))
        }
        val cancel = remember(scope, token, invite) {
            cancelAgentInviteAction(
                scope, token, invite, agentsState, invitesState,
                myTourState, myBumpState, errorState, forbiddenState
            )
        }
        MiniButton(label = "لغو", danger = true, onClick = cancel)
    }
}
