/*
 * Keeps the session token in private shared preferences, so it outlives the process.
 */
package ir.quanevik.app.data

import android.content.Context
import android.content.SharedPreferences

/** Persists the session token across process restarts. */
class SessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("ih_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().apply {
            // Setting null deletes the key instead of storing it.
            if (value == null) remove("token") else putString("token", value)
        }.apply()

    /**
     * Clears every key in this preferences file, not only the token.
     */
    fun clear() = prefs.edit().clear().apply()
}
