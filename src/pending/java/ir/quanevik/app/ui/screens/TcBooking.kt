package ir.quanevik.app.ui.screens

/**
 * phone, attendanceLabel and message are nullable; name and attendance always present.
 */
internal data class TcBooking(
    val id: Int,
    val name: String,
    val phone: String?,
    val attendance: String,
    val attendanceLabel: String?,
    val message: String?
)
