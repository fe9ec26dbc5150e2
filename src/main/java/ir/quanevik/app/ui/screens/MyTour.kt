/*
 * Holds one booked tour for display: booking and slot ids, day and time text, status and
 * attendance labels, and cancel and past flags.
 */
package ir.quanevik.app.ui.screens

/**
 * Agent, property and coordinate fields are nullable, so callers must handle tours without them.
 */
data class MyTour(val bookingId: Int, val slotId: Int, val day: String, val dayFa: String, val time: String,
    val endTime: String, val durationMin: Int, val status: String, val statusLabel: String, val canceled: Boolean,
    val attendance: String, val attendanceLabel: String?, val visitModeLabel: String, val past: Boolean,
    val canCancel: Boolean, val agentId: Int?, val agentName: String?, val agentPhone: String?,
    val propertyTitle: String?, val propertySlug: String?, val propertyCover: String?, val lat: Double?, val lng: Double?)
