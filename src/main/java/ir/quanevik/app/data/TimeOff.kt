/*
 * Holds one time-off span as day strings, with optional Fa forms and reason.
 */
package ir.quanevik.app.data

data class TimeOff(
    val id: Int,
    val startDay: String,
    val endDay: String,
    val startDayFa: String?,
    val endDayFa: String?,
    val reason: String?,
)
