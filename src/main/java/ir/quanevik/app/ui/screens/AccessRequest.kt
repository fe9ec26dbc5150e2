/*
 * Immutable record describing one access request: requester, support side, kind, status, optional
 * conversation, creation time and minutes.
 */
package ir.quanevik.app.ui.screens

internal data class AccessRequest(
    val id: Int,
    val supportName: String,
    val supportCode: String?,
    val userId: Int,
    val userName: String,
    val kind: String,
    val reason: String?,
    val status: String,
    val conversationId: Int?,
    val createdAt: String?,
    val minutes: Int?,
)
