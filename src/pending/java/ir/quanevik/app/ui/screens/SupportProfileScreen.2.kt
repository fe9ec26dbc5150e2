package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ir.quanevik.app.R
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.SectionTitle
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.blue500
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.successGreen
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import ir.quanevik.app.ui.theme.violet400
import ir.quanevik.app.ui.theme.warningAmber

/**
 * Emits the support profile screen as list items, top to bottom. State holders are passed instead
 * of plain values so each item reads the current value when it composes and can write back: the
 * refresh counter, the replies toggle and the ticket list.
 */
private fun LazyListScope.supportProfileItems(
    satisfaction: Int?, onExitSupportMode: (() -> Unit)?,
    loadingState: MutableState<Boolean>, reloadKeyState: MutableIntState,
    avatar: String?, displayName: String?, code: String?, isAdmin: Boolean, realName: String?,
    meState: MutableState<Map<String, Any?>?>, online: Boolean, availabilityState: MutableState<Boolean?>,
    myOpen: Int, unansweredMine: Int, closedToday: Int, avgLabel: String,
    onOpen: (String) -> Unit, unreadNotifications: Int, pendingAccessState: MutableIntState,
    quickRepliesState: MutableState<List<String>>, showRepliesState: MutableState<Boolean>,
    mineState: MutableState<List<SupportTicket>>, onTicket: (SupportTicket) -> Unit,
    onLogout: () -> Unit, onSecretTap: () -> Unit,
) {
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 16.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "پروفایل کاری", modifier = Modifier.weight(1f),
                color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            // Cached once, so the button gets the same lambda on every recomposition. It only
            // captures the state holder, so each tap adds exactly one to whatever value the
            // counter holds at that moment.
            val reload = remember { { reloadKeyState.intValue += 1 } }
            SupportRefreshButton(loadingState.value, reload)
        }
    }
    item {
        SupportProfileHeader(
            avatar, displayName, code, isAdmin, realName, loadingState, meState,
            online, availabilityState, this,
        )
    }
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SupportStatBox("تیکت باز من", fa(myOpen), cyan400, Modifier.weight(1f))
            SupportStatBox("بی\u200cپاسخ من", fa(unansweredMine), warningAmber, Modifier.weight(1f))
        }
    }
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SupportStatBox("بسته\u0654 امروز (تیم)", fa(closedToday), successGreen, Modifier.weight(1f))
            SupportStatBox("میانگین پاسخ", avgLabel, violet400, Modifier.weight(1f))
        }
    }
    // With no satisfaction figure the whole row is left out rather than shown as zero. When
    // present, the Arabic percent sign is appended after the number.
    if (satisfaction != null) {
        item {
            Box(Modifier.padding(horizontal = 14.dp)) {
                SupportStatBox(
                    "رضایت کاربران", fa(satisfaction) + "\u066a", cyan400,
                    Modifier.fillMaxWidth(),
                )
            }
        }
    }
    item {
        SettingGroup {
            SupportShortcutRows(onOpen, isAdmin, unreadNotifications, pendingAccessState)
        }
    }
    item {
        SettingGroup {
            // Cached without keys. This stays correct only while the same state holder is passed,
            // because the lambda reads the current value at click time.
            val toggleReplies = remember { { showRepliesState.value = !showRepliesState.value } }
            SettingRow(
                AppIcons.copy,
                "پاسخ\u200cهای آماده",
                quickRepliesState.value.size.takeIf { it > 0 }?.let { fa(it) + " مورد" },
                onClick = toggleReplies,
            )
            if (showRepliesState.value) {
                quickRepliesState.value.forEach { reply ->
                    RowDivider()
                    Text(
                        reply,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp, vertical = 12.dp),
                        color = textSecondary, fontSize = 12.sp, lineHeight = 22.sp,
                    )
                }
                // The empty-list notice appears only after the section is expanded. Collapsed, an
                // empty list and a full list look the same apart from the subtitle.
                if (quickRepliesState.value.isEmpty()) {
                    RowDivider()
                    Text(
                        "پاسخ آماده\u200cای ثبت نشده.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                        color = textMuted, fontSize = 11.sp,
                    )
                }
            }
        }
    }
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionTitle("تیکت\u200cهای من", Modifier.weight(1f))
            Text(
                "صف کامل",
                modifier = Modifier.clickable { onOpen("supportQueue") },
                color = cyan400, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
    // An empty list becomes one placeholder item. Otherwise there is one item per ticket,
    // addressed by position, and each row looks its ticket up again from the state.
    if (mineState.value.isEmpty()) {
        item { SupportMineEmpty() }
    } else {
        items(mineState.value.size) { index ->
            SupportTicketRow(onTicket, mineState, this, index)
        }
    }
    // The exit row exists only when a callback is supplied, so the row never appears without an
    // action.
    if (onExitSupportMode != null) {
        item {
            SettingGroup {
                SettingRow(AppIcons.arrowForward, "بازگشت به پنل عادی", null, cyan400, onExitSupportMode)
            }
        }
    }
    item {
        SettingGroup {
            SettingRow(AppIcons.shield, "دستگاه\u200cهای من", onClick = { onOpen("sessions") })
            RowDivider()
            SettingRow(AppIcons.settings, "تنظیمات", onClick = { onOpen("settings") })
            RowDivider()
            SettingRow(AppIcons.login, "خروج از حساب", null, textMuted, { onLogout() })
        }
    }
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("نسخه", modifier = Modifier.weight(1f), color = textMuted, fontSize = 12.sp)
            Text(APP_VERSION, color = textMuted, fontSize = 12.sp)
            Spacer(Modifier.width(10.dp))
            // Small hidden tap target beside the version label.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onSecretTap,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // This 5dp dot is the only visible mark of the 18dp tap area. The click has no
                // indication, so no ripple gives the target away.
                Box(
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(blue500.copy(alpha = 0.55f)),
                )
            }
        }
    }
}

/**
 * The header is called from inside an item and given that item's scope. with(scope) makes the body
 * run in the passed scope, not the receiver.
 */
@Composable
private fun LazyItemScope.SupportProfileHeader(
    avatar: String?, displayName: String?, code: String?, isAdmin: Boolean,
    realName: String?, loadingState: MutableState<Boolean>, meState: MutableState<Map<String, Any?>?>,
    online: Boolean, availabilityState: MutableState<Boolean?>, scope: LazyItemScope,
) = with(scope) {
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .size(100.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(violet400.copy(alpha = 0.35f), cyan400.copy(alpha = 0.18f)),
                        ),
                    )
                    .border(2.dp, cyan400, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(avatar).crossfade(true).build(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.clip(CircleShape),
                    error = painterResource(R.drawable.staff_fallback),
                    fallback = painterResource(R.drawable.staff_fallback),
                )
            }
            Spacer(Modifier.height(12.dp))
            // Both a null name and an empty name fall back to the generic staff label.
            Text(
                displayName.orEmpty().ifEmpty { "کارشناس" },
                color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black,
            )
            // listOfNotNull drops only null parts. For code "S12", admin true and realName null
            // the line is "S12 · ادمین". An empty string is kept, so code "" with admin gives " ·
            // ادمین".
            val deptLine = listOfNotNull(
                code,
                if (isAdmin) "ادمین" else null,
                realName,
            ).joinToString(" · ")
            // The line is hidden only when all three parts are absent, which leaves an empty
            // joined string.
            if (deptLine.isNotEmpty()) {
                Text(deptLine, color = textSecondary, fontSize = 12.sp)
            }

            // ── Status row: shift + availability ──
            // Shift card — read-only.
            val meMap = meState.value
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shift / work hours — read-only card.
                val ws = meMap?.get("work_start") as? String
                // Both values must be strings. A missing key, a null map or a non-string value
                // counts as not shared.
                val we = meMap?.get("work_end") as? String
                // If either end of the shift is missing, the placeholder is shown instead of a
                // half range.
                val shiftLabel = when {
                    ws != null && we != null -> "$ws تا $we"
                    else -> "اشتراک‌گذاری نشده"
                }
                // This uses the same condition as the label, so the colour and the text always
                // agree on whether a shift is set.
                val shiftAccent = if (ws != null && we != null) cyan400 else textMuted
                PremiumGlass(
                    modifier = Modifier.weight(1f),
                    radius = 18.dp,
                    padding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(AppIcons.clock, contentDescription = null, tint = shiftAccent, modifier = Modifier.size(16.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("Shift", color = textMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                            Text(shiftLabel, color = shiftAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Icon(
                            AppIcons.tag,
                            contentDescription = null,
                            tint = textMuted.copy(alpha = 0.6f),
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
            }

            // Availability — shown for admins only.
            if (isAdmin) {
                Spacer(Modifier.height(8.dp))
                PremiumGlass(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth(),
                    radius = 16.dp, padding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon tint follows `online`, while the label beside it follows
                            // availabilityState. These are two separate inputs and can disagree.
                            Icon(
                                AppIcons.shield, contentDescription = null,
                                tint = if (online) successGreen else textMuted,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "وضعیت حضور", color = textPrimary, fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                            )
                            // Null means availability is not known yet; it shows a dash in muted
                            // colour rather than either state.
                            Text(
                                when (availabilityState.value) {
                                    true -> "✔ در دسترس"
                                    false -> "⏸ غیرفعال"
                                    null -> "—"
                                },
                                color = when (availabilityState.value) {
                                    true -> successGreen; false -> warningAmber; null -> textMuted
                                },
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
}

/**
 * Reads the ticket at `index` from the current list. The click lambda captures that ticket object,
 * not the index.
 */
@Composable
private fun LazyItemScope.SupportTicketRow(
    onTicket: (SupportTicket) -> Unit, mineState: MutableState<List<SupportTicket>>, scope: LazyItemScope, index: Int,
) = with(scope) {
        val tiles = mineState.value
        val t = tiles[index]
        val shell = statusShell(t.statusText)
        // Closed tickets are always muted, whatever colour their status shell would give. The dot
        // and the pill share this tint.
        val tint = if (t.isClosed) textMuted else shell.info.fg
        PremiumGlass(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onTicket(t) },
            radius = 18.dp,
            padding = PaddingValues(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (t.isClosed) textMuted else tint),
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        t.customerLabel, color = textPrimary, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // An empty project string drops the second line entirely, so the row shrinks
                    // to the customer label.
                    if (t.project.isNotEmpty()) {
                        Text(
                            t.project, color = textSecondary, fontSize = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                SupportStatusPill(t.statusText, color = tint)
            }
        }
}
