package ir.quanevik.app.ui.screens

import android.content.Context

/**
 * مرجع سراسری به Context برنامه.
 *
 * هرگاه Context جدید ست شود قدیمی جایگزین می‌شود. اگر Context هنوز ست نشده باشد، null می‌ماند.
 */
internal object ContextHolder {
    /**
     * Volatile so a value set on one thread is seen by readers on other threads.
     */
    @Volatile
    var app: Context? = null
}
