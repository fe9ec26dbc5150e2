package ir.quanevik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Returned from a DisposableEffect, so leaving composition detaches the observer and it gets no
 * further lifecycle events.
 */
class PurchaseResultObserverHandle(private val lifecycleOwner: LifecycleOwner,
        private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
