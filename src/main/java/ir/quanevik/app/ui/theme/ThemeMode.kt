package ir.quanevik.app.ui.theme

/**
 * The app's theme mode. `System` follows the device's dark/light setting; `Light` and
 * `Dark` pin it.
 */
enum class ThemeMode {
    System,
    Light,
    Dark;

    /**
     * This is the stored form and must stay in step with fromKey.
     */
    val key: String
        get() = when (this) {
            System -> "system"
            Light -> "light"
            Dark -> "dark"
        }

    val label: String
        get() = when (this) {
            System -> "پیروی از سیستم"
            Light -> "روشن"
            Dark -> "تیره"
        }

    companion object {
        /**
         * This is the inverse of key. Null or any unrecognized string falls back to System.
         */
        fun fromKey(key: String?): ThemeMode = when (key) {
            "light" -> Light
            "dark" -> Dark
            else -> System
        }
    }
}
