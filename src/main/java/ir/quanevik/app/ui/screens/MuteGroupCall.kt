/*
 * Requests the opposite of the current mute state, reading muted but never writing the result
 * back.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.Api

internal suspend fun muteGroupCall(
    token: String, conversationId: Int, muted: MutableState<Boolean>,
): Api.Result = Api.muteGroup(token, conversationId, !muted.value)
