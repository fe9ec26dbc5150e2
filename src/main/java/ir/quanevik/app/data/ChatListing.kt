package ir.quanevik.app.data

/** Listing slice embedded in a chat. */
data class ChatListing(
    val id: Int,
    val slug: String,
    val title: String,
    val price: Long?,
    val deposit: Long?,
    val rent: Long?,
    val dealType: String,
    val cover: String?,
    val available: Boolean,
    val feedback: String?,
)
