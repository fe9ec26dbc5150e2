package ir.quanevik.app.ui.screens

/** همکاری گروهی (فهرست). */
internal data class Collab(
    val id: Int,
    val title: String,
    val slug: String?,
    val ownerName: String?,
    val sharePercent: Int,
    val canEdit: Boolean,
    val status: String
)
