package ir.quanevik.app.data

/** A buyer's enquiry on one of the seller's listings. */
data class Lead(
    val id: Int,
    val name: String,
    val phone: String,
    val message: String?,
    val type: String?,
    val stage: String,
    val stageText: String,
    val agentName: String?,
    val propertyTitle: String?,
    val createdAtText: String,
)
