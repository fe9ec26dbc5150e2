/*
 * Holds the other party of a chat: identity, role, support flag, last-seen time, unread count and
 * block state.
 */
package ir.quanevik.app.data

/**
 * Identity and profile fields may be null; isSupport, unread and blocked always have values.
 */
data class ChatPeer(
  /** شناسهٔ کاربرِ مقابل */
  val id: Int?,
  val name: String?,
  val role: String?,
  val roleLabel: String?,
  val avatar: String?,
  val isSupport: Boolean, // گفت‌وگوی پشتیبانی
  val lastSeenAt: String?,
  val unread: Int,
  val blocked: Boolean,
)
