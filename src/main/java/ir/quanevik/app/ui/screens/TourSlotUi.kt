/*
 * Holds one tour slot for display: day, times, duration in minutes, capacity, booked count and
 * visit mode.
 */
package ir.quanevik.app.ui.screens

internal data class TourSlotUi(
    val id: Int,
    val day: String,
    val dayFa: String,
    val time: String,
    val endTime: String,
    val durationMin: Int,
    val capacity: Int,
    val bookedCount: Int,
    val visitMode: String,
    val visitModeLabel: String
)
