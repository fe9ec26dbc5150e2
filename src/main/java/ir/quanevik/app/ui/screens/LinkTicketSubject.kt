/*
 * Links a ticket to a subject of the given type, or removes the link when type is "none". Once the
 * reply arrives, busy is cleared whether or not the call succeeded. On success the key is bumped
 * so the ticket loads again.
 */
package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api

/** اتصال تیکت به یک موضوع (none = برداشتن) و رفرش. */
suspend fun linkTicketSubject(
    token: String,
    conversationId: Int,
    type: String,
    id: Int?,
    busy: MutableState<Boolean>,
    flash: MutableState<String?>,
    reloadKey: MutableIntState,
) {
    val r = Api.linkTicketRef(token, conversationId, type, id)
    busy.value = false
    if (r.ok) {
        flash.value = if (type == "none") "موضوع برداشته شد." else "تیکت به موضوع وصل شد."
        reloadKey.intValue++
    } else {
        Log.w("SupportTicket", "اتصال موضوع ناموفق: ${r.code} ${r.error}")
        // The server's error text is shown when present, otherwise a fixed fallback.
        flash.value = r.error ?: "موضوع وصل نشد."
    }
}
