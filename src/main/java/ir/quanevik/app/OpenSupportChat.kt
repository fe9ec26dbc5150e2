package ir.quanevik.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.SessionStore
import ir.quanevik.app.data.optIntOrNull

private suspend fun openSupportChat(session: SessionStore, supportId: Int, stack: SnapshotStateList<Screen>, flash: MutableState<String?>) {
    val r = Api.startChat(session.token!!, supportId)
    // A missing conversationId becomes 0, which the check below treats as failure.
    val id = r.body?.optIntOrNull("conversationId") ?: 0
    // Opens the chat only when the call succeeded and the id is positive.
    if (r.ok && id > 0) stack.add(Screen.Chat(id, "پشتیبانی")) else flash.value = r.error ?: "ارتباط با پشتیبانی برقرار نشد."
}
