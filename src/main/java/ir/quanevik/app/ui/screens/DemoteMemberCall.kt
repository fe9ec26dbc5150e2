/*
 * Sends a demote request to Api for one group member, identified by userId.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

internal suspend fun demoteMemberCall(
    token: String, conversationId: Int, m: GroupMemberRow,
): Api.Result = Api.demoteGroupMember(token, conversationId, m.userId)
