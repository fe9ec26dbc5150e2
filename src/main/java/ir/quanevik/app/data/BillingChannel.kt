/*
 * Contract for a purchase channel. onActivityResult does nothing unless a channel overrides it.
 */
package ir.quanevik.app.data

import android.app.Activity
import android.content.Intent

interface BillingChannel {

    val displayName: String

    suspend fun buy(activity: Activity, token: String, item: BuyItem): BuyOutcome

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
