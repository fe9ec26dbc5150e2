package ir.quanevik.app.ui.components

/** تنظیمات نمایش سراسری. */
object DisplayPrefs {
    @Volatile var persianDigits: Boolean = true
}
