/*
 * A quoted message for a reply; both sender fields default to null.
 */
package ir.quanevik.app.data

data class ReplyQuote(val id: Int, val mine: Boolean, val kind: String, val text: String, val senderId: Int? = null, val senderName: String? = null)
