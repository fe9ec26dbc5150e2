/*
 * Asks Api to kick one member from the conversation, passing only its userId.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

internal suspend fun kickMemberCall(
    token: String, conversationId: Int, m: GroupMemberRow,
): Api.Result = Api.kickGroupMember(token, conversationId, m.userId)
