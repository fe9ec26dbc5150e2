/*
 * Handles boot broadcasts by calling PushWorker.sync, then PushService.sync, logging rather than
 * rethrowing any exception from either.
 */
package ir.quanevik.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * کار دوره‌ای و دریافت آنی را پس از بوت دستگاه دوباره راه‌اندازی می‌کند.
 */
class PushBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Only the standard boot-completed action and the quick-boot power-on string pass;
        // anything else returns before either sync.
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
        ) {
            return
        }
        try {
            PushWorker.sync(context)
        } catch (t: Exception) {
            Log.w("PushBoot", "ثبت کار دوره‌ای بعد از بوت ناموفق", t)
        }
        // A separate try lets this run even when the worker sync failed.
        try {
            PushService.sync(context)
        } catch (t: Exception) {
            Log.w("PushBoot", "روشن‌کردن دریافت آنی بعد از بوت ممکن نشد", t)
        }
    }
}
