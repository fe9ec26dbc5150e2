package ir.quanevik.app.ui.screens

/** گزینهٔ فیلتر معامله (مقدار و برچسب). */
private data class DealFilter(val value: String?, val label: String)
