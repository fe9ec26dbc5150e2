/*
 * Bundles plans, tour and bump credit counts, unit prices, a purchase flag, subscriptions and a
 * currency label.
 */
package ir.quanevik.app.data

data class PackagesView(
    val plans: List<Plan>,
    val tourCredits: Int,
    val bumpCredits: Int,
    val bumpUnitPrice: Long,
    val tourUnitPrice: Long,
    val canBuy: Boolean,
    val subscriptions: List<ActiveSubscription>,
    val currencyLabel: String,
)
