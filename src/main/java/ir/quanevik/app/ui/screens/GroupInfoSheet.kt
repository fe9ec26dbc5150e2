/*
 * Shows a group conversation's info screen over its thread: a mute toggle, an admin-only rename
 * form, a row of tabs and a per-member action dialog. The selected tab drives reload, which
 * fetches either the action log or the member list into its own state holder; the media tabs are
 * drawn by GroupMediaTab. act runs every rename and member action in the screen's coroutine scope.
 * On success it closes the dialog, sets a flash message and reloads. memberProfile holds the id of
 * the member whose dialog is open, and the dialog is drawn only when that id matches a loaded
 * member.
 */
package ir.quanevik.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr
import ir.quanevik.app.data.str
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.PrimaryButton
import ir.quanevik.app.ui.components.SelectChip
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.navy950
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The Log and Members tabs come first, then one Media tab per GroupMediaKind entry in its declared
 * order.
 */
private val GROUP_TABS = listOf(GroupTab.Log, GroupTab.Members) + GroupMediaKind.entries.map { GroupTab.Media(it) }

private fun GroupTab.label() = when (this) {
    GroupTab.Log -> "گزارش"
    GroupTab.Members -> "اعضا"
    is GroupTab.Media -> kind.label
}

/**
 * Opens the action dialog for uid. The dialog only appears if uid matches a member in the loaded
 * list.
 */
internal fun setMemberProfile(memberProfile: MutableState<Int?>, uid: Int) {
    memberProfile.value = uid
}

/**
 * Maps one server member object. A missing name falls back to a default label, a missing userId
 * reads as 0, and missing flags read as false through optBoolean.
 */
private fun memberOf(o: JSONObject) = GroupMemberRow(
    o.optInt("userId"), o.str("name", "کاربر"), o.optStr("avatarUrl"), o.optBoolean("isAdmin"), o.optBoolean("isOwner"),
    o.str("roleLabel"), o.str("userRoleLabel"), o.optBoolean("online"), o.optStr("lastSeenAt"), o.optBoolean("isMe"),
    o.optStr("mutedUntil"), o.optStr("mutedUntilText"),
)

/**
 * The time is already formatted through GroupTime.jalali when the row is built.
 */
private fun logOf(o: JSONObject) =
    GroupLogRow(o.optInt("id"), o.str("actionLabel"), o.str("actorName", "کاربر"), o.str("text"), GroupTime.jalali(o.optStr("at")))

/** Loads the members, or the action log, into [into]; a failure leaves its message in [error]. */
private fun <T> loadGroupList(r: Api.Result, into: MutableState<List<T>?>, error: MutableState<String?>, map: (JSONObject) -> T) {
    // On failure, into keeps its last rows and only error changes. A success replaces the rows but
    // leaves error untouched, which is why act clears error before it reloads.
    val arr = r.body?.optJSONArray("items")
    if (r.ok && arr != null) into.value = (0 until arr.length()).map { map(arr.getJSONObject(it)) }
    else error.value = r.error ?: "بارگذاری نشد."
}

/**
 * A group's info over its thread: mute and (for admins) rename at the top, then the tabs: the
 * action log, the members with the admins' actions on each, and the media, files and links.
 */
@Composable
internal fun GroupInfoSheet(
    token: String,
    conversationId: Int,
    title: String,
    iAmAdmin: Boolean,
    muted: MutableState<Boolean>,
    onRenamed: (String) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Members is selected first, although Log comes first in the tab row.
    var tab by remember { mutableStateOf<GroupTab>(GroupTab.Members) }
    val members = remember { mutableStateOf<List<GroupMemberRow>?>(null) }
    val log = remember { mutableStateOf<List<GroupLogRow>?>(null) }
    // The id of the member whose dialog is open; null keeps the dialog closed.
    val memberProfile = remember { mutableStateOf<Int?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The last success message. It stays until another action replaces it, and error is shown
    // instead whenever error is set.
    var flash by remember { mutableStateOf<String?>(null) }
    var renaming by remember { mutableStateOf(false) }
    // Starts from the title given at first composition. A later title does not reset it, because
    // remember has no key.
    var draft by remember { mutableStateOf(title) }
    var busy by remember { mutableStateOf(false) }
    // Back goes to onBack while the sheet is shown, ahead of back handlers registered before it.
    BackHandler(onBack = onBack)

    // A local suspend function, so it reads the current tab on every call. Media tabs fall to the
    // else branch and reload the members.
    suspend fun reload() {
        if (tab == GroupTab.Log) loadGroupList(ChatGroupApi.actionLog(token, conversationId), log, error, ::logOf)
        else loadGroupList(Api.groupMembers(token, conversationId), members, error, ::memberOf)
    }
    // Every tab change reloads, and the holders keep their old rows until the response arrives.
    LaunchedEffect(tab) { reload() }

    /** Runs one admin action; on success the dialog closes and the members reload. */
    fun act(done: String, call: suspend () -> Api.Result) {
        // busy disables the dialog's action buttons and is passed to the rename button while a
        // call runs.
        busy = true
        scope.launch {
            val r = call()
            busy = false
            if (r.ok) {
                // Clearing memberProfile before reload keeps the dialog from showing again over
                // the refreshed list.
                memberProfile.value = null
                error.value = null
                flash = done
                // Reload follows the current tab, so an action taken from the Members tab
                // refreshes the members.
                reload()
            } else error.value = r.error ?: "انجام نشد."
        }
    }

    Column(Modifier.fillMaxSize().background(navy950)) {
        ScreenHeader(title, onBack)
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label names what a tap will do, the opposite of the current state.
            SelectChip(if (muted.value) "صدادار کردن گروه" else "بی‌صدا کردن گروه", muted.value) {
                scope.launch {
                    // muted flips only after the server accepts the change; a failure leaves it as
                    // it was.
                    val r = muteGroupCall(token, conversationId, muted)
                    if (r.ok) muted.value = !muted.value else error.value = r.error ?: "انجام نشد."
                }
            }
            if (iAmAdmin) SelectChip("تغییر نام", renaming) { renaming = !renaming }
        }
        if (renaming) Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FormTextField(null, draft, { draft = it }, "نام گروه")
            // Disabled for a blank draft, and the name that is sent is trimmed.
            PrimaryButton("ذخیرهٔ نام", busy, enabled = draft.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                act("نام گروه تغییر کرد.") {
                    // The form closes and onRenamed gets the trimmed name only on success. Because
                    // this runs inside the call, it happens before act sets the flash and reloads.
                    updateGroupCall(token, conversationId, draft.trim()).also { if (it.ok) { renaming = false; onRenamed(draft.trim()) } }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Picking a chip changes tab, which restarts the reload effect.
            GROUP_TABS.forEach { t -> SelectChip(t.label(), tab == t) { tab = t } }
        }
        (error.value ?: flash)?.let {
            // An error shows on a rose background and a flash on navy, and the background follows
            // whichever of the two is displayed.
            Text(
                it, color = Color.White, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().background(if (error.value != null) dangerRose else navy800).padding(10.dp),
            )
        }
        when (val t = tab) {
            GroupTab.Log -> {
                val rows = log.value.orEmpty()
                // The empty state appears only once the log has loaded empty, and the LazyColumn
                // is still placed below it.
                if (log.value != null && rows.isEmpty()) EmptyState("گزارشی نیست", "کارهای مدیران گروه اینجا ثبت می‌شود.")
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                    items(rows, key = { it.id }) { row ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                            Text(row.actionLabel, color = cyan400, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(row.text, color = textPrimary, fontSize = 13.sp)
                            Text("${row.actorName} · ${row.atText}", color = textMuted, fontSize = 11.sp)
                        }
                    }
                }
            }
            // There is no loading or empty view here: until the members load, the list is simply
            // empty.
            GroupTab.Members -> LazyColumn(Modifier.fillMaxSize()) {
                items(members.value.orEmpty(), key = { it.userId }) { m ->
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = MemberProfileAction(m.userId, memberProfile))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Avatar(m.avatarUrl, m.name, 40.dp)
                        Column(Modifier.weight(1f)) {
                            Text(if (m.isMe) "${m.name} (شما)" else m.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(listOfNotNull(m.userRoleLabel, m.mutedUntilText).joinToString(" · "), color = textSecondary, fontSize = 11.sp)
                        }
                        Text(m.roleLabel, color = if (m.isAdmin) cyan400 else textMuted, fontSize = 12.sp)
                    }
                }
            }
            is GroupTab.Media -> GroupMediaTab(token, conversationId, t.kind, Modifier.fillMaxSize())
        }
    }

    // Returns early unless memberProfile names a loaded member. The dialog is composed after the
    // Column and shows over it.
    val m = members.value?.firstOrNull { it.userId == memberProfile.value } ?: return
    // What an admin may do to another member; the server checks the caller's role again.
    val admin = members.value?.firstOrNull { it.isMe }?.isAdmin ?: iAmAdmin
    // admin comes from the user's own row when it is loaded, and from iAmAdmin otherwise. Worked
    // case: an admin opening a silenced admin who is not the owner gets kick, demote, transfer
    // ownership, unsilence and purge, five actions. Nobody gets actions on themselves or on the
    // owner, and non-admins get none.
    val actions = if (!admin || m.isMe || m.isOwner) emptyList() else listOfNotNull(
        "اخراج از گروه" to suspend { kickMemberCall(token, conversationId, m) },
        if (m.isAdmin) "برکناری از مدیریت" to suspend { demoteMemberCall(token, conversationId, m) }
        else "ارتقا به مدیر" to suspend { promoteMemberCall(token, conversationId, m) },
        "انتقال مالکیت" to suspend { transferOwnerCall(token, conversationId, m) },
        if (m.mutedUntil != null) "رفع سکوت" to suspend { unsilenceMemberCall(token, conversationId, m) }
        else "سکوت برای ۲۴ ساعت" to suspend { silenceMemberForHoursCall(token, conversationId, m, 24) },
        "پاک کردن پیام‌های ۲۴ ساعت اخیر" to suspend { purgeMemberMessagesCall(token, conversationId, m, 24) },
    )
    // Dismissing and the close button only clear memberProfile. An action closes the dialog
    // through act when it succeeds, and a failure leaves it open with the error shown on the sheet
    // behind it.
    AlertDialog(
        onDismissRequest = { memberProfile.value = null },
        title = { Text(m.name) },
        text = {
            Column {
                // Null labels are left out of the joined line.
                Text(listOfNotNull(m.roleLabel, m.userRoleLabel, m.mutedUntilText).joinToString(" · "), color = textSecondary, fontSize = 12.sp)
                actions.forEach { (label, call) ->
                    TextButton(onClick = { act("انجام شد: $label") { call() } }, enabled = !busy) { Text(label, color = cyan400) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { memberProfile.value = null }) { Text("بستن", color = textMuted) } },
    )
}
