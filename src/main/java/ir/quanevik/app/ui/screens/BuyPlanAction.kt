/*
 * Binds a plan to an optional buy callback as a no-argument function.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.Plan

internal class BuyPlanAction(
    private val onBuyPlan: ((Plan, Boolean) -> Unit)?,
    private val plan: Plan,
    private val payWithWallet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Reads the wallet flag only when invoked, so the current choice is passed; a null
        // callback does nothing.
        onBuyPlan?.invoke(plan, payWithWallet.value)
    }
}
