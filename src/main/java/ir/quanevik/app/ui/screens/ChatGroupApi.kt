/*
 * Forwards group moderation, poll, typing, seen-by and scheduled-message calls to Api, passing
 * every argument through unchanged and returning Api's result. Each method is suspend, so it must
 * be called from a coroutine, and each takes the session token and the conversation id first.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

/** API مدیریت گروه — wrapperهای نازک روی [Api]. */
object ChatGroupApi {
    /**
     * hours goes to Api as given; no range check happens here.
     */
    suspend fun silenceMember(token: String, conversationId: Int, userId: Int, hours: Int) =
        Api.silenceGroupMember(token, conversationId, userId, hours)

    suspend fun transferOwner(token: String, conversationId: Int, userId: Int) =
        Api.transferGroupOwner(token, conversationId, userId)

    suspend fun actionLog(token: String, conversationId: Int) =
        Api.groupActionLog(token, conversationId)

    /**
     * Same hours parameter as silenceMember, forwarded without checks.
     */
    suspend fun purgeMemberMessages(token: String, conversationId: Int, userId: Int, hours: Int) =
        Api.purgeGroupMemberMessages(token, conversationId, userId, hours)

    suspend fun createPoll(token: String, conversationId: Int, question: String, options: List<String>, multi: Boolean, anonymous: Boolean) =
        Api.createPoll(token, conversationId, question, options, multi, anonymous)

    suspend fun votePoll(token: String, conversationId: Int, pollId: Int, choice: Int) =
        Api.votePoll(token, conversationId, pollId, choice)

    suspend fun closePoll(token: String, conversationId: Int, pollId: Int) =
        Api.closePoll(token, conversationId, pollId)

    suspend fun typing(token: String, conversationId: Int) =
        Api.chatTyping(token, conversationId)

    suspend fun seenBy(token: String, conversationId: Int, messageId: Int) =
        Api.chatSeenBy(token, conversationId, messageId)

    /**
     * Reuses the ordinary send call; scheduledAt is passed as a string without parsing or
     * reformatting.
     */
    suspend fun sendScheduledText(token: String, conversationId: Int, text: String, replyToId: Int?, scheduledAt: String) =
        Api.sendChatMessage(token, conversationId, text, replyToId, scheduledAt)

    suspend fun cancelScheduled(token: String, conversationId: Int, scheduledId: Int) =
        Api.cancelScheduledMessage(token, conversationId, scheduledId)
}
