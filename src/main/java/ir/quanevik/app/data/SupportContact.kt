package ir.quanevik.app.data

/**
 * Support contact details: optional [phone], [email] and [website], the
 * required [siteTitle], and an optional [supportUserId].
 */
data class SupportContact(
    val phone: String?,
    val email: String?,
    val website: String?,
    val siteTitle: String,
    val supportUserId: Int?,
)
