/*
 * Sends a promote request to Api for one group member, identified by userId.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

internal suspend fun promoteMemberCall(
    token: String, conversationId: Int, m: GroupMemberRow,
): Api.Result = Api.promoteGroupMember(token, conversationId, m.userId)
