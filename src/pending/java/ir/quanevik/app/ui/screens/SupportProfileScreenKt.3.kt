package ir.quanevik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.textSecondary
import ir.quanevik.app.ui.theme.warningAmber

// Setting rows that open the support sections of the profile screen.
@Composable
private fun SupportSettingRows(
    onOpen: (String) -> Unit, isAdmin: Boolean, unreadNotifications: Int, pendingAccess: MutableIntState,
) {
    SettingRow(AppIcons.Chat, "صف تیکت‌ها", tint = cyan400) { onOpen("supportQueue") }
    RowDivider()
    SettingRow(AppIcons.Doc, "پایگاه دانش و چک‌لیست") { onOpen("supportKb") }
    RowDivider()
    SettingRow(AppIcons.Shield, "تست سلامت سرویس‌ها") { onOpen("supportHealth") }
    RowDivider()
    // Reading intValue here subscribes this composable to the state, so the badge recomposes when
    // the count changes. One read keeps the text and tint in agreement.
    val pendingCount = pendingAccess.intValue
    // Zero or negative counts show no trailing text and the secondary tint.
    SettingRow(
        AppIcons.ShieldAlert,
        if (isAdmin) "درخواست‌های دسترسی" else "درخواست‌های دسترسی من",
        trailing = if (pendingCount > 0) "${pendingCount.fa()} در انتظار" else null,
        tint = if (pendingCount > 0) warningAmber else textSecondary,
    ) { onOpen("supportAccess") }
    RowDivider()
    SettingRow(
        AppIcons.Bell, "اعلان‌ها",
        trailing = if (unreadNotifications > 0) "${unreadNotifications.fa()} تازه" else null,
        tint = if (unreadNotifications > 0) cyan400 else textSecondary,
    ) { onOpen("notifications") }
}

// One row of the user's own support tickets in the list.
@Composable
private fun LazyItemScope.SupportTicketsItem(
    onTicket: (String) -> Unit, mine: MutableState<List<SupportTicket>>, index: Int,
) {
    // Index must be within the current list, or get throws; the list is re-read on each
    // recomposition.
    val t = mine.value[index]
    SupportTicketRow(t) { onTicket(t.id) }
}
