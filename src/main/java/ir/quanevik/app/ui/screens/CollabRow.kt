package ir.quanevik.app.ui.screens

/** مشارکت‌کننده در همکاری. */
internal data class CollabRow(
    val id: Int,
    val userId: Int,
    val name: String,
    val sharePercent: Int,
    val status: String
)
