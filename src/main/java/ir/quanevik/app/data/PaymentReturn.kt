package ir.quanevik.app.data

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Holds a pending payment id delivered via the `pelak724://pay?id=…` deep link.
 * The value is observable state; 0 means no pending payment.
 */
object PaymentReturn {
    var pendingPaymentId by mutableIntStateOf(0)
        private set

    /** Inspect an intent for the pay return deep link and capture the id. */
    fun consume(intent: Intent?) {
        val data = intent?.data ?: return
        // The scheme only has to start with the prefix, while the host must equal "pay".
        if (data.scheme?.startsWith("pelak724") != true || data.host != "pay") return
        val id = data.getQueryParameter("id")?.toIntOrNull() ?: return
        // A missing, non-numeric or non-positive id leaves any earlier pending id unchanged.
        if (id > 0) pendingPaymentId = id
    }

    fun clear() { pendingPaymentId = 0 }
}
