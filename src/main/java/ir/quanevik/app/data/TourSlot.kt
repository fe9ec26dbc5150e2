/*
 * Holds one tour time slot as an immutable value: its timing, status, capacity and booked count,
 * visit mode, outcome, optional linked property with coordinates, and its bookings.
 */
package ir.quanevik.app.data

/**
 * As a data class, its equality and copy cover every field, bookings included; the nullable fields
 * may be absent, while bookings is always a list, possibly empty.
 */
data class TourSlot(
    val id: Int,
    val day: String,
    val dayFa: String?,
    val time: String,
    val endTime: String?,
    val durationMin: Int,
    val status: String,
    val statusLabel: String?,
    val capacity: Int,
    val bookedCount: Int,
    val visitMode: String,
    val visitModeLabel: String?,
    val note: String?,
    val outcome: String?,
    val outcomeLabel: String?,
    val outcomeNote: String?,
    val propertyId: Int?,
    val propertyTitle: String?,
    val propertyCover: String?,
    val lat: Double?,
    val lng: Double?,
    val bookings: List<TourBooking>,
)
