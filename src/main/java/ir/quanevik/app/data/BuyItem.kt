package ir.quanevik.app.data

/** One item that can be bought. */
sealed interface BuyItem {
    /** A plan, identified by [id]. */
    data class Plan(val id: Int, val name: String) : BuyItem

    /** A credit pack of [qty] units of the given [kind]. */
    data class Credit(val kind: String, val qty: Int) : BuyItem
}
