/*
 * Starts a purchase by asking Api for a payment link for a plan or credit and opening it in a
 * browser. A failed call or a blank payUrl yields Failed. Otherwise the result is Pending with
 * paymentId, which is 0 when absent.
 */
package ir.quanevik.app.data

import android.app.Activity
import android.content.Intent
import android.net.Uri

object Billing: BillingChannel {

  override val displayName = "درگاه پرداخت"

   override suspend fun buy(activity: Activity, token: String, item: BuyItem): BuyOutcome {
        val r = when (item) {
            is BuyItem.Plan -> Api.buyPlan(token, item.id)
            is BuyItem.Credit -> Api.buyCredit(token, item.kind, item.qty)
        }
        if (!r.ok) return BuyOutcome.Failed(r.error ?: "شروع پرداخت ناموفق بود.")
        val url = r.body?.optString("payUrl") ?: ""
        val paymentId = r.body?.optInt("paymentId") ?: 0
        if (url.isBlank()) return BuyOutcome.Failed("آدرس پرداخت دریافت نشد.")
        return try {
            // If no app can handle the link, the thrown exception becomes Failed.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            BuyOutcome.Pending(paymentId)
        } catch (e: Exception) { BuyOutcome.Failed("مرورگری برای باز کردن درگاه پیدا نشد.") }
    }

}
