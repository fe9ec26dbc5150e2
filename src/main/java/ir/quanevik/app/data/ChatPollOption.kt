/*
 * Immutable value for one poll option: its text, an integer vote count and a mine flag.
 */
package ir.quanevik.app.data

data class ChatPollOption(
    val text: String,
    val votes: Int,
    val mine: Boolean,
)
