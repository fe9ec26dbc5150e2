package ir.quanevik.app.ui.screens

/** نوبت آزاد. */
private data class FreeSlot(
    val id: Int,
    val dayFa: String,
    val time: String,
    val propertyTitle: String?
)
