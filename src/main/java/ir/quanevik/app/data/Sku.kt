/*
 * Builds the SKU string for a plan or a credit pack from a BuyItem.
 */
package ir.quanevik.app.data

/** Product SKUs for purchasable items. */
object Sku {
    fun plan(planId: Int) = "plan_$planId"
    /**
     * Any kind other than "tour" maps to bump, so credit("x", 5) gives "bump_5".
     */
    fun credit(kind: String, qty: Int) = "${if (kind == "tour") "tour" else "bump"}_$qty"
    fun of(item: BuyItem): String = when (item) {
        is BuyItem.Plan -> plan(item.id)
        is BuyItem.Credit -> credit(item.kind, item.qty)
    }
}
