package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.BrandGradients
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.navy900
import ir.quanevik.app.ui.theme.successGreen
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import ir.quanevik.app.ui.theme.violet400
import org.json.JSONObject

// Header card of the support profile list: avatar, shown name and the current availability line.
@Composable
internal fun LazyItemScope.supportProfileCard(
    avatar: String?,
    displayName: String,
    code: String?,
    isAdmin: Boolean,
    realName: String?,
    loadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    meDelegate: androidx.compose.runtime.MutableState<org.json.JSONObject?>,
    online: Boolean,
    availabilityDelegate: androidx.compose.runtime.MutableState<org.json.JSONObject?>
) {
    // The first padding sits outside the clip and background, so it acts as a margin. The second
    // padding sits inside, around the content. Swapping their order changes which area is rounded
    // and filled.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(navy900.copy(alpha = 0.92f))
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(54.dp).clip(CircleShape).background(BrandGradients.primary),
                contentAlignment = Alignment.Center
            ) {
                // A null avatar falls back to the support icon on the gradient circle. The image
                // takes the full 54dp so the crop fills the clipped circle.
                if (avatar != null) {
                    AsyncImage(avatar, "آواتار پشتیبانی", Modifier.size(54.dp), contentScale = ContentScale.Crop)
                } else {
                    Icon(AppIcons.support, null, Modifier.size(24.dp), tint = Color.White)
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // The spinner shows only while loading with no profile yet. A reload after that
                // keeps the previous name on screen.
                if (loadingDelegate.value && meDelegate.value == null) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = cyan400)
                } else {
                    Text(displayName, color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(5.dp))
                    // The code suffix appears only when code is non-null; otherwise orEmpty leaves
                    // the caption unchanged.
                    Text("این نامی است که کاربر می\u200cبیند" + (code?.let { " · کد ${it.fa()}" }.orEmpty()), color = textMuted, fontSize = 10.sp)
                    // Admins see the real name only when it differs from the shown name, so the
                    // same name is never printed twice.
                    if (isAdmin && realName != null && realName != displayName) {
                        Spacer(Modifier.height(5.dp))
                        Text("نام واقعی: $realName", color = violet400, fontSize = 11.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (online) successGreen else textMuted))
            Spacer(Modifier.width(7.dp))
            // A non-null message from availability replaces the fixed text. The dot and text
            // colours still follow only the online flag.
            Text(
                availabilityDelegate.value?.optStr("message") ?: if (online) "پشتیبانی باز است" else "خارج از ساعت کاری",
                color = if (online) successGreen else textSecondary, fontSize = 11.sp, lineHeight = 20.sp,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
