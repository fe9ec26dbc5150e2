/*
 * Renders one conversation from a list as a forward target. It shows the avatar, the name, an
 * optional agency line and a spinner. The click handler comes from ForwardMessageAction and is
 * remembered per conversation and message. The caller owns the busy and error states. While
 * busy.value is true, the row ignores clicks and shows the spinner.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.data.ChatMessage
import ir.quanevik.app.data.Conversation
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary

import kotlinx.coroutines.CoroutineScope

// One selectable conversation row in the forward dialog; clicking forwards the message to it.
@Composable
internal fun ChatForwardDialogItem(
    items: List<Conversation>,
    scope: CoroutineScope,
    token: String,
    message: ChatMessage,
    onForwarded: (Int) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    index: Int,
) {
    // Throws if index is outside items, so callers must pass an index within the list.
    val c = items[index]
    val onClick =
        remember<() -> Unit>(scope, token, c, message, onForwarded) {
            ForwardMessageAction(
                scope,
                busy,
                token,
                c,
                message,
                onForwarded,
                error,
            )
        }
    // clip comes before clickable so the ripple keeps the rounded corners. padding comes after it
    // so the padded area also takes clicks.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(
                enabled = !(busy.value),
                onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 8.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        Avatar(
            avatar = c.peerAvatar,
            name = c.peerName,
            size = 38.dp,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text take the leftover width, so long names ellipsize and the
        // spinner stays at the end.
        Column(
            Modifier.weight(1f),
            Arrangement.Top,
            Alignment.Start,
        ) {
            // A fixed label is shown when peerName is null.
            Text(
                text = c.peerName ?: "کاربر",
                color = textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Copying to a local lets the null check smart-cast, and the line and its spacer are
            // omitted when there is no agency name.
            val an = c.peerAgencyName
            if (an != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = an,
                    color = textMuted,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // The spinner depends only on busy.value, not on which row was clicked.
        if (busy.value) {
            CircularProgressIndicator(
                Modifier.size(14.dp),
                color = cyan400,
                strokeWidth = 2.dp,
            )
        }
    }
}
