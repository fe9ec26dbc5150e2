/*
 * One group member's row data: identity, roles, presence and optional mute time.
 */
package ir.quanevik.app.ui.screens

internal data class GroupMemberRow(
    val userId: Int,
    val name: String,
    val avatarUrl: String?,
    val isAdmin: Boolean,
    val isOwner: Boolean,
    val roleLabel: String,
    val userRoleLabel: String,
    val online: Boolean,
    val lastSeenAt: String?,
    val isMe: Boolean,
    val mutedUntil: String? = null,
    val mutedUntilText: String? = null,
)
