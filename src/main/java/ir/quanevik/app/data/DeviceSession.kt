package ir.quanevik.app.data

/** A signed-in device session. */
data class DeviceSession(
    val id: Int,
    val current: Boolean,
    val platform: String?,
    val deviceName: String?,
    val appVersion: String?,
    val ip: String?,
    val lastSeenAtText: String?,
    val createdAtText: String?
)
