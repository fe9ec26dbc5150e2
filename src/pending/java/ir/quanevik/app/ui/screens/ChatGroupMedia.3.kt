package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.Navy700
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary

// Draws one file or voice message row in a group chat's media list.
@Composable
private fun FileRow(row: ChatMediaRow, onClick: () -> Unit) {
    val isVoice = row.kind == "voice"
    // A blank or whitespace-only URL becomes null, so such a voice row can never match the
    // player's current URL and always shows the play icon.
    val voiceUrl = row.url?.trim()?.takeIf { it.isNotEmpty() }
    // Only the row whose trimmed URL equals ChatVoicePlayer.playingUrl shows as playing; every
    // other voice row shows play.
    val playing = isVoice && voiceUrl != null && ChatVoicePlayer.playingUrl == voiceUrl

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Navy700),
            contentAlignment = Alignment.Center,
        ) {
            // The non-voice case is checked first, so file rows always get the document icon
            // whatever `playing` holds.
            when {
                !isVoice -> Icon(
                    AppIcons.doc,
                    contentDescription = null,
                    tint = Cyan400,
                    modifier = Modifier.size(20.dp),
                )
                playing -> Icon(
                    AppIcons.pause,
                    contentDescription = "توقف پخش",
                    tint = Cyan400,
                    modifier = Modifier.size(20.dp),
                )
                else -> Icon(
                    AppIcons.play,
                    contentDescription = "پخش پیام صوتی",
                    tint = Cyan400,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                if (isVoice) "پیام صوتی" else (row.name ?: "فایل"),
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            if (isVoice) {
                VoiceWave(playing)
                Spacer(Modifier.height(3.dp))
            } else {
                // Missing extension or size labels are dropped; if both are null, this line and
                // its spacer are skipped so no empty gap is left.
                val parts = listOfNotNull(extLabel(row.name, row.url), bytesLabel(row.size))
                if (parts.isNotEmpty()) {
                    Text(parts.joinToString(" · "), color = TextSecondary, fontSize = 11.sp)
                    Spacer(Modifier.height(2.dp))
                }
            }
            // An empty time string becomes null so the join leaves no dangling separator. Voice
            // rows show their size here, since their middle line holds the wave instead of the
            // size.
            Text(
                listOfNotNull(
                    if (row.mine) "شما" else row.senderName,
                    GroupTime.jalali(row.at).ifEmpty { null },
                    if (isVoice) bytesLabel(row.size) else null,
                ).joinToString(" · "),
                color = TextMuted,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
