package ir.quanevik.app.data

/** کاربری که پیام را دیده است. */
data class ChatSeenUser(val userId: Int, val name: String, val avatarUrl: String?, val at: String?)
