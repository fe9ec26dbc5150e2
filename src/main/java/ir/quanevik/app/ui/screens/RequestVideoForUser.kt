/*
 * Asks the server to request a video from the user in one conversation. On success it fetches the
 * message thread again using the caller's own state. On failure it logs the code and error and
 * shows the server's message or a fallback.
 */
package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.ChatMessage

/** درخواست ویدیو برای کاربر و بارگذاری دوباره‌ی پیام‌ها. */
suspend fun requestVideoForUser(
    token: String,
    conversationId: Int,
    busy: MutableState<Boolean>,
    flash: MutableState<String?>,
    lastId: MutableIntState,
    messages: MutableState<List<ChatMessage>>,
    loadingThread: MutableState<Boolean>,
) {
    val r = Api.requestVideo(token, conversationId)
    // Busy is cleared before the reload starts, so it does not cover that reload.
    busy.value = false
    if (r.ok) {
        flash.value = "درخواست ویدیو برای کاربر فرستاده شد."
        // Unlike the ticket actions, this refreshes the messages directly instead of bumping a
        // reload key.
        loadMessages(token, conversationId, lastId, messages, loadingThread, false)
    } else {
        Log.w("SupportTicket", "درخواست ویدیو ناموفق: ${r.code} ${r.error}")
        flash.value = r.error ?: "درخواست ویدیو فرستاده نشد."
    }
}
