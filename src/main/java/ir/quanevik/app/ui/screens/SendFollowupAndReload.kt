/*
 * Sets or clears a ticket's follow-up reminder. A number of hours becomes a time value through
 * supportIsoAfterHours, and null hours sends null. On success the reminder's label from the reply
 * is shown and reloadKey is bumped.
 */
package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr

/** ثبت یادآوری پیگیری (null = حذف). */
suspend fun sendFollowupAndReload(
    hours: Int?,
    token: String,
    conversationId: Int,
    busy: MutableState<Boolean>,
    flash: MutableState<String?>,
    reloadKey: MutableIntState,
) {
    // With null hours the helper is skipped; 24 hours gives supportIsoAfterHours(24).
    val at = hours?.let { supportIsoAfterHours(it) }
    val r = Api.setTicketFollowup(token, conversationId, at)
    busy.value = false
    if (r.ok) {
        // The wording depends on the reply, not on hours: a missing body or followupLabel reads as
        // removal.
        flash.value = r.body?.optStr("followupLabel")
            ?.let { "یادآوری برای $it ثبت شد." }
            ?: "یادآوری برداشته شد."
        reloadKey.intValue++
    } else {
        Log.w("SupportTicket", "یادآوری پیگیری ثبت نشد: ${r.code} ${r.error}")
        flash.value = r.error ?: "یادآوری ثبت نشد."
    }
}
