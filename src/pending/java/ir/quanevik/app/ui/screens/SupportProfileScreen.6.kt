package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.ApiClient
import ir.quanevik.app.data.SessionManager
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.CenteredTitleScaffold
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.cyan300
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.navy900
import ir.quanevik.app.ui.theme.successGreen
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import ir.quanevik.app.ui.theme.warningAmber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Lists support access requests. Admins see every request, other users see only their own. Approve
 * and reject buttons appear only on pending requests when the current role may decide.
 */
@Composable
fun SupportAccessRequestsScreen(
    isAdmin: Boolean,
    onBack: () -> Unit,
    onOpenTicket: ((Int) -> Unit)? = null,
    onMenu: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Requires a stored session token. The !! throws if there is none, so this screen assumes a
    // logged-in user.
    val token = remember { SessionManager.getToken(ctx)!! }

    // A missing role counts as "user", which is not in the list, so it can never decide.
    fun decides(role: String?): Boolean {
        val r = role ?: "user"
        return r in listOf("admin", "building_admin", "modir_android", "modir")
    }

    var requests by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Starts from the locally stored role so the buttons can show before the server answers.
    var canDecide by remember { mutableStateOf(decides(SessionManager.getRole(ctx))) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var flash by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) {
        scope.launch(Dispatchers.IO) {
            // A failed call falls back to an empty object, which has no role, so the stored role
            // stays in effect.
            val me = runCatching { ApiClient.get("api/me.php", token) }.getOrElse { JSONObject() }
            // The role is read from a nested "user" object when present, otherwise from the top
            // level.
            val apiRole = optStr(me.optJSONObject("user") ?: me, "role")
            // The server role replaces the stored one only when the server actually returned a
            // role.
            withContext(Dispatchers.Main) { if (apiRole != null) canDecide = decides(apiRole) }
        }
    }

    // Runs again whenever reloadKey is bumped after a decision, or when isAdmin changes.
    LaunchedEffect(reloadKey, isAdmin) {
        loading = true
        // Failures are swallowed, so the previous list stays on screen. loading is cleared either
        // way.
        runCatching {
            if (isAdmin) {
                val data = ApiClient.get("api/support/permissions.php?action=requests", token)
                // A response without a "requests" array leaves the current list unchanged rather
                // than emptying it.
                data.optJSONArray("requests")?.let { arr ->
                    requests = List(arr.length()) { i -> arr.getJSONObject(i) }
                }
            } else {
                val data = ApiClient.get("api/support/my-permissions.php", token)
                data.optJSONArray("requests")?.let { arr ->
                    requests = List(arr.length()) { i -> arr.getJSONObject(i) }
                }
            }
        }
        loading = false
    }

    fun decide(id: Int, approve: Boolean) {
        // Only one decision can be in flight. Taps while busy are ignored, and both buttons are
        // disabled through !busy.
        if (busy) return
        // Clears the previous message so the old result does not linger while the new call runs.
        busy = true; flash = null
        scope.launch {
            runCatching {
                ApiClient.post("api/support/permissions.php", token, JSONObject().apply {
                    put("action", "decide")
                    put("requestId", id)
                    put("decision", if (approve) "approve" else "reject")
                })
            }
                .onSuccess { flash = if (approve) "تأیید شد." else "رد شد."; reloadKey++ }
                .onFailure { flash = it.message ?: "خطا در ثبت تصمیم." }
            // Reached after success or failure, so the buttons are always re-enabled.
            busy = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        CenteredTitleScaffold(
            title = "درخواست‌های دسترسی",
            leading = "☰",
            leadingDesc = "منو",
            onLeading = onMenu,
            trailing = "←",
            trailingDesc = "بازگشت",
            onTrailing = onBack,
            listState = null,
        )

        if (flash != null) {
            Spacer(Modifier.height(8.dp))
            Text(flash!!, color = cyan300, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp))
        }
        Spacer(Modifier.height(10.dp))

        when {
            loading -> Text("در حال بارگذاری…", color = textMuted, fontSize = 12.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(40.dp))
            requests.isEmpty() -> Text("درخواستی برای دسترسی ثبت نشده است.", color = textMuted, fontSize = 12.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(40.dp))
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(requests.size) { i ->
                    val r = requests[i]
                    // A request without a status is treated as pending, which also lets it show
                    // the decision buttons.
                    val st = optStr(r, "status") ?: "pending"
                    val active = r.optBoolean("active")
                    // An active grant takes the green colour whatever its status says.
                    val sColor = when {
                        active -> successGreen
                        st == "pending" -> warningAmber
                        st == "approved" -> textMuted
                        st == "rejected" -> dangerRose
                        else -> textMuted
                    }
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(navy900.copy(alpha = 0.92f))
                            .border(1.dp, sColor.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
                            .padding(horizontal = 14.dp, vertical = 13.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Support agent behind the request
                            val requesterName = r.optJSONObject("support")?.let { optStr(it, "name") } ?: "پشتیبان"
                            Text(requesterName, color = textPrimary, fontSize = 13.sp,
                                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Active grants show the remaining minutes, or 0 when the field is
                            // absent. Other grants show the server label, falling back to the raw
                            // status.
                            val label = if (active) {
                                "باز · ${fa(optIntOrNull(r, "remainingMinutes") ?: 0)} دقیقه"
                            } else optStr(r, "statusLabel") ?: st
                            SupportTag(label, sColor)
                        }
                        Spacer(Modifier.height(7.dp))
                        val kind = optStr(r, "kindLabel") ?: optStr(r, "kind") ?: "دسترسی"
                        val who = r.optJSONObject("user")?.let { optStr(it, "name") } ?: "—"
                        Text("$kind · کاربر: $who", color = textSecondary, fontSize = 11.sp, lineHeight = 20.sp)
                        optStr(r, "reason")?.let {
                            Spacer(Modifier.height(6.dp))
                            Text("دلیل: $it", color = textMuted, fontSize = 11.sp, lineHeight = 20.sp)
                        }
                        // The ticket link appears only for a positive id, and it is tappable only
                        // when a handler was supplied.
                        optIntOrNull(r, "conversationId")?.takeIf { it > 0 }?.let { tid ->
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "تیکت T-${fa(tid)}",
                                color = cyan400, fontSize = 10.sp,
                                modifier = if (onOpenTicket != null) Modifier.clickable { onOpenTicket(tid) } else Modifier,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(supportStamp(optStr(r, "createdAt")), color = textMuted, fontSize = 10.sp)

                        // Both conditions must hold. A decider sees no buttons on already-decided
                        // requests, and a non-decider sees none at all.
                        if (canDecide && st == "pending") {
                            Spacer(Modifier.height(12.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "تأیید",
                                    modifier = Modifier.clip(RoundedCornerShape(11.dp))
                                        .background(successGreen)
                                        .clickable(enabled = !busy) { decide(r.getInt("id"), true) }
                                        .padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                )
                                Spacer(Modifier.width(9.dp))
                                Text(
                                    "رد",
                                    modifier = Modifier.clip(RoundedCornerShape(11.dp))
                                        .background(dangerRose.copy(alpha = 0.13f))
                                        .clickable(enabled = !busy) { decide(r.getInt("id"), false) }
                                        .padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = dangerRose, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
