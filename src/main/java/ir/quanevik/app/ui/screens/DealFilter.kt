package ir.quanevik.app.ui.screens

/** گزینهٔ فیلتر معامله (مقدار و برچسب). */
internal data class DealFilter(val value: String?, val label: String)
