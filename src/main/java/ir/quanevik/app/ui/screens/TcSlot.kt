/*
 * Holds one agent's time slot: its day and time range, status and visit mode as codes plus labels,
 * capacity, booked count and bookings.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.TourBooking

internal data class TcSlot(
    val id: Int,
    val agentId: Int,
    val day: String,
    val time: String,
    val endTime: String,
    val status: String,
    val statusLabel: String,
    val visitMode: String,
    val visitModeLabel: String,
    val capacity: Int,
    val bookedCount: Int,
    val note: String?,
    val propertyTitle: String?,
    val bookings: List<TourBooking>
)
