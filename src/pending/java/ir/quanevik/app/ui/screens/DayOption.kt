package ir.quanevik.app.ui.screens

/** گزینهٔ روز هفته. */
private class DayOption(
    val day: String,
    val short: String,
    val number: String,
    val friday: Boolean
)
