package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun verifyAndRefresh(
    onRefresh: () -> Unit,
    paymentId: Int,
    token: String,
    message: MutableState<String?>,
    settled: MutableState<Boolean>,
    checking: MutableState<Boolean>
) {
    val publish: Boolean = verifyPurchaseResult(paymentId, token, message, settled)
    // checking is cleared whatever the result, and before onRefresh runs.
    checking.value = false
    if (publish) onRefresh()
}
