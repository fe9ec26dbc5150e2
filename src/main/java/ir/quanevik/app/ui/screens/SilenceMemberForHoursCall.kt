package ir.quanevik.app.ui.screens

/**
 * hours is passed through unchecked; passing 0 matches unsilenceMemberCall exactly.
 */
internal suspend fun silenceMemberForHoursCall(
    token: String, conversationId: Int, target: GroupMemberRow, hours: Int,
) = ChatGroupApi.silenceMember(token, conversationId, target.userId, hours)
