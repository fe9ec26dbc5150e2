/*
 * Asks ChatGroupApi to purge one member's messages, passing hours through unchanged.
 */
package ir.quanevik.app.ui.screens

internal suspend fun purgeMemberMessagesCall(
    token: String, conversationId: Int, target: GroupMemberRow, hours: Int,
) = ChatGroupApi.purgeMemberMessages(token, conversationId, target.userId, hours)
