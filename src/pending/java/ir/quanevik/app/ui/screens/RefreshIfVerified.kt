package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun refreshIfVerified(
    onRefresh: () -> Unit,
    paymentId: Int,
    token: String,
    message: MutableState<String?>,
    settled: MutableState<Boolean>
) {
    // onRefresh runs only when verifyPurchaseResult returns true.
    if (verifyPurchaseResult(paymentId, token, message, settled)) onRefresh()
}
