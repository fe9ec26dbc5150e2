/*
 * Holds the app version name as a compile-time constant.
 */
package ir.quanevik.app.data

object BuildInfo {
    const val versionName = "3.0.0"
}
