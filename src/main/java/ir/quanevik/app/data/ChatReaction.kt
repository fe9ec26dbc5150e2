/*
 * Immutable value holding a reaction emoji, its integer count and a mine flag.
 */
package ir.quanevik.app.data

data class ChatReaction(
    val emoji: String,
    val count: Int,
    val mine: Boolean,
)
