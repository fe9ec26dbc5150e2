/*
 * Holds ticket badge fields, deriving a closed flag from status.
 */
package ir.quanevik.app.data

/** Support-ticket reference badge. */
data class TicketBadge(
    val isSupportTicket: Boolean,
    val number: Int?,
    val codeFa: String?,
    val status: String?,
    val statusLabel: String?,
    val categoryLabel: String?,
) {
    /**
     * Exact, case-sensitive match, so a null status gives false.
     */
    val closed get() = status == "closed"
    companion object {
        val NONE = TicketBadge(false, null, null, null, null, null)
    }
}
