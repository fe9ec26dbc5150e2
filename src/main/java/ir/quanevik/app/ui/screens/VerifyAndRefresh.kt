package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api

internal suspend fun verifyAndRefresh(
    onRefresh: () -> Unit,
    paymentId: Int,
    token: String,
    message: MutableState<String?>,
    settled: MutableState<Boolean>,
    checking: MutableState<Boolean>
) {
    val paid = verifyPurchaseResult(paymentId, token, message, settled)
    // checking is cleared whatever the result, and before onRefresh runs.
    checking.value = false
    if (paid) onRefresh()
}

/**
 * Asks the server how gateway payment [paymentId] ended and puts what to tell the user in
 * [message]. [settled] becomes true once it is paid; the answer says whether to refresh.
 */
internal suspend fun verifyPurchaseResult(
    paymentId: Int,
    token: String,
    message: MutableState<String?>,
    settled: MutableState<Boolean>,
): Boolean {
    val r = Api.paymentStatus(token, paymentId)
    val paid = r.ok && r.body?.optBoolean("paid") == true
    settled.value = paid
    message.value = if (paid) "پرداخت با موفقیت انجام شد." else r.error ?: "پرداخت تأیید نشد."
    return paid
}
