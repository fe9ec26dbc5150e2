package ir.quanevik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.content.ActivityNotFoundException
import android.net.Uri
import android.widget.Toast

/**
 * ACTION_DIAL only fills in the dialer, so no call-phone permission is needed.
 */
internal fun dialPhone(context: Context, phone: String) {
    openIntent(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}

/** Starts [intent]; a device with no app for it gets a short note instead of a crash. */
internal fun openIntent(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "برنامه‌ای برای باز کردن این مورد پیدا نشد.", Toast.LENGTH_SHORT).show()
    }
}
