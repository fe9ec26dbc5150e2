package ir.quanevik.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.PropertyDetail
import ir.quanevik.app.data.optIntOrNull

// Starts a conversation with the agent and opens it, prefilled with a message about the current listing.
suspend fun startChatAction(t: String, agentId: Int, stack: SnapshotStateList<Screen>, agentName: String, detail: MutableState<PropertyDetail?>, flash: MutableState<String?>) {
    // With no detail loaded, no listing id is sent.
    val r = Api.startChat(t, agentId, detail.value?.card?.id)
    // A missing body or conversationId becomes 0, which the check below treats as failure.
    val id = r.body?.optIntOrNull("conversationId") ?: 0
    if (r.ok && id > 0) {
        // If the detail is unloaded, the quoted title is empty.
        stack += Screen.Chat(id, agentName, peerId = agentId, initialDraft = "سلام، دربارهٔ آگهی «${detail.value?.card?.title ?: ""}» تماس گرفتم.")
    } else flash.value = r.error ?: "شروع گفتگو ممکن نشد. دوباره تلاش کنید."
}
