package ir.quanevik.app.data

/** One tour booking row. */
data class TourBooking(
    val id: Int,
    val name: String,
    val phone: String?,
    val attendance: String,
    val attendanceLabel: String?,
    val message: String?,
)
