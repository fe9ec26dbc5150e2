/*
 * Immutable record for one chat item, with sender, own-item flag, kind, and optional url, name,
 * size, title and text.
 */
package ir.quanevik.app.ui.screens

data class ChatMediaRow(
    val key: String,
    val id: Int,
    val at: String?,
    val senderName: String,
    val mine: Boolean,
    val kind: String,
    val url: String?,
    val name: String?,
    val size: Long?,
    val title: String?,
    val text: String?,
)
