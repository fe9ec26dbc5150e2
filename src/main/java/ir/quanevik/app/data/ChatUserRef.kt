package ir.quanevik.app.data

/** ارجاع کوتاه به یک کاربر. */
data class ChatUserRef(val userId: Int, val name: String)
