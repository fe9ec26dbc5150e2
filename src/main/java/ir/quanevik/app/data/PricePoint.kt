package ir.quanevik.app.data

/** One price snapshot at a given date. */
data class PricePoint(
    val dateText: String,
    val price: Long?,
    val deposit: Long?,
    val rent: Long?,
)
