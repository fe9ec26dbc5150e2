package ir.quanevik.app.ui.screens

/** گزارش فعالیت یک همکاری. */
internal data class GroupLogRow(
    val id: Int,
    val actionLabel: String,
    val actorName: String,
    val text: String,
    val atText: String
)
