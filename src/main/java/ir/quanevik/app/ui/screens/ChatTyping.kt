/*
 * Sends a typing signal for a conversation through ChatGroupApi; failures are only debug-logged,
 * never thrown.
 */
package ir.quanevik.app.ui.screens

import android.util.Log

internal suspend fun sendTyping(token: String, conversationId: Int) {
    val r = ChatGroupApi.typing(token, conversationId)
    if (!r.ok) {
        Log.d("ChatPoll", "typing($conversationId) نرفت: ${r.error}")
    }
}
