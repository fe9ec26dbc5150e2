/*
 * One search match: message id, kind, own-message flag, text and optional time.
 */
package ir.quanevik.app.ui.screens

data class ChatSearchHit(
    val id: Int,
    val kind: String,
    val mine: Boolean,
    val text: String,
    val at: String?,
)
