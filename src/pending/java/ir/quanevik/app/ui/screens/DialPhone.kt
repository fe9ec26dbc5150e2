package ir.quanevik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * ACTION_DIAL only fills in the dialer, so no call-phone permission is needed.
 */
private fun dialPhone(context: Context, phone: String) {
    openIntent(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}
