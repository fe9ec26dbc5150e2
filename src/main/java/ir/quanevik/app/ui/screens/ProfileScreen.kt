package ir.quanevik.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.BuildInfo
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.GhostButton
import ir.quanevik.app.ui.components.GlassCard
import ir.quanevik.app.ui.components.PrimaryButton
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.successGreen
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The version the app shows; the same as the build's. */
const val APP_VERSION = BuildInfo.versionName

/**
 * No parameters, so one shared instance serves every use of this header.
 */
internal val profileHeaderItem: @Composable LazyItemScope.() -> Unit = {
    ScreenHeader(title = "حساب من")
}

/** The profile rows: label and the route each opens. */
private val PROFILE_ROWS = listOf(
    "پیشخوان فروشنده" to "panel",
    "کیف پول" to "wallet",
    "همکاری‌ها" to "collaborations",
    "بازدیدهای من" to "my-tours",
    "تقویم بازدید" to "tour-calendar",
    "گزارش بازدیدها" to "tour-report",
    "جستجوهای ذخیره‌شده" to "saved-searches",
    "اعلان‌ها" to "notifications",
    "دستگاه‌های واردشده" to "sessions",
    "تنظیمات" to "settings",
    "گفتگو با پشتیبانی" to "support",
    "وبلاگ" to "blog",
    "دربارهٔ ما" to "about",
)

/**
 * Screen.Profile of a signed-in user: who they are, phone verification, the rows to the account's
 * screens, logout, and the version line (tapped five times, it opens the secret screen).
 */
@Composable
fun ProfileScreen(
    token: String,
    me: JSONObject?,
    onOpen: (String) -> Unit,
    onChanged: () -> Unit,
    onLogout: () -> Unit,
    flash: MutableState<String?>,
    contentPadding: PaddingValues,
) {
    val scope = rememberCoroutineScope()
    val sending = remember { mutableStateOf(false) }
    val cooldown = remember { mutableIntStateOf(0) }
    val code = remember { mutableStateOf("") }
    val verifying = remember { mutableStateOf(false) }
    val verified = remember(me) { mutableStateOf(me?.optBoolean("verified") == true) }
    val error = remember { mutableStateOf<String?>(null) }
    val versionTaps = remember { mutableIntStateOf(0) }
    // The resend wait counts down as on the login screen.
    ResendCountdown(cooldown)
    Column(Modifier.fillMaxSize()) {
        LazyColumn(contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item(content = profileHeaderItem)
            item {
                GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                    Text(me?.optString("name").orEmpty(), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(fa(me?.optString("phone")), color = textSecondary, fontSize = 13.sp)
                    if (verified.value) Text("شماره تأیید شده", color = successGreen, fontSize = 12.sp)
                    else Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("شمارهٔ شما هنوز تأیید نشده است.", color = textMuted, fontSize = 12.sp)
                        FormTextField(null, code.value, { code.value = it; error.value = null }, "کد تأیید", ltr = true, keyboardType = KeyboardType.Number)
                        error.value?.let { Text(it, color = dangerRose, fontSize = 12.sp) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GhostButton(if (cooldown.intValue > 0) "ارسال مجدد تا ${fa(cooldown.intValue)} ثانیه" else "دریافت کد", Modifier.weight(1f)) {
                                if (!sending.value && cooldown.intValue == 0) {
                                    sending.value = true
                                    scope.launch { sendVerifyCode(token, sending, cooldown, flash, error) }
                                }
                            }
                            PrimaryButton("تأیید شماره", verifying.value, code.value.isNotBlank(), Modifier.weight(1f)) {
                                verifying.value = true
                                scope.launch { confirmPhone(token, code, verifying, verified, flash, error, onChanged) }
                            }
                        }
                    }
                }
            }
            // The agency's pages: its manager's, or joining one for everyone else.
            val agency = if (me?.optString("role") == "agency") listOf("مشاوران آژانس" to "agency-agents", "پروفایل آژانس" to "agency-profile")
            else listOf("پیوستن به آژانس" to "join-agency")
            // An admin enters the support context from here.
            val admin = if (me?.optString("role") == "admin") listOf("ورود به زمینهٔ پشتیبانی" to "support-mode") else emptyList()
            items(PROFILE_ROWS.take(6) + agency + admin + PROFILE_ROWS.drop(6)) { (label, route) ->
                Text(
                    label, color = textPrimary, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().clickable { onOpen(route) }.padding(horizontal = 24.dp, vertical = 13.dp),
                )
            }
            item {
                Text(
                    "خروج از حساب", color = dangerRose, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onLogout).padding(horizontal = 24.dp, vertical = 13.dp),
                )
            }
            item {
                Text(
                    "نسخهٔ ${fa(APP_VERSION)}", color = textMuted, fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth().clickable {
                        if (++versionTaps.intValue >= 5) { versionTaps.intValue = 0; onOpen("secret") }
                    }.padding(16.dp),
                )
            }
        }
    }
}
