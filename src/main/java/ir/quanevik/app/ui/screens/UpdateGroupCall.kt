/*
 * Sends the fresh value to Api.updateGroup, with null always passed as the last argument.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

internal suspend fun updateGroupCall(
    token: String, conversationId: Int, fresh: String,
): Api.Result = Api.updateGroup(token, conversationId, fresh, null)
