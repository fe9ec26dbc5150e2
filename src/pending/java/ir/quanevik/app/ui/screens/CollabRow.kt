package ir.quanevik.app.ui.screens

/** مشارکت‌کننده در همکاری. */
private data class CollabRow(
    val id: Int,
    val userId: Int,
    val name: String,
    val sharePercent: Int,
    val status: String
)
