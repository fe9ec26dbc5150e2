/*
 * File-private record of one slot: day label, start and end times, capacity, bookings and mode.
 */
package ir.quanevik.app.ui.screens

private data class ChatTourSlot(
    val id: Int,
    val dayFa: String,
    val time: String,
    val endTime: String,
    val capacity: Int,
    val bookedCount: Int,
    val visitModeLabel: String,
)
