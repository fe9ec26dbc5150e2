/*
 * Calls ChatGroupApi.silenceMember for the member with hours fixed at 0.
 */
package ir.quanevik.app.ui.screens

internal suspend fun unsilenceMemberCall(
    token: String, conversationId: Int, m: GroupMemberRow,
) = ChatGroupApi.silenceMember(token, conversationId, m.userId, 0)
