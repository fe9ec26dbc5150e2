package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api

/** بازکردن دوباره‌ی تیکت؛ اگر پاسخ جذب نشد، رفرش. */
suspend fun reopenSupportTicket(
    token: String,
    conversationId: Int,
    busy: MutableState<Boolean>,
    flash: MutableState<String?>,
    ticket: MutableState<SupportTicket?>,
    internalNote: MutableState<String?>,
    reloadKey: MutableIntState,
) {
    val r = Api.reopenTicket(token, conversationId)
    busy.value = false
    if (r.ok) {
        flash.value = "تیکت دوباره باز شد."
        // The reply's ticket shows at once; the detail, which holds the actions a reopened ticket
        // offers, is loaded again.
        absorb(ticket, internalNote, r.body)
        reloadKey.intValue++
    } else {
        Log.w("SupportTicket", "بازکردن تیکت ناموفق: ${r.code} ${r.error}")
        flash.value = r.error ?: "تیکت باز نشد."
    }
}
