/*
 * Immutable value pairing a user id and name with an integer choice.
 */
package ir.quanevik.app.data

data class ChatPollVoter(
    val choice: Int,
    val userId: Int,
    val name: String,
)
