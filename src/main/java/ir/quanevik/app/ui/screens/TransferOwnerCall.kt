/*
 * Asks ChatGroupApi to hand group ownership to the target member's userId.
 */
package ir.quanevik.app.ui.screens

internal suspend fun transferOwnerCall(
    token: String, conversationId: Int, target: GroupMemberRow,
) = ChatGroupApi.transferOwner(token, conversationId, target.userId)
