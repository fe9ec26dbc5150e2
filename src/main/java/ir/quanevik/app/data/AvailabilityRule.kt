/*
 * Plain value for one weekly availability rule: weekday, time window, slot length, visit mode,
 * capacity and optional property.
 */
package ir.quanevik.app.data

data class AvailabilityRule(
    val id: Int,
    val weekday: Int,
    val weekdayName: String?,
    val startTime: String,
    val endTime: String,
    val slotMinutes: Int,
    val propertyId: Int?,
    val propertyTitle: String?,
    val visitMode: String,
    val visitModeLabel: String?,
    val capacity: Int,
    val active: Boolean,
)
