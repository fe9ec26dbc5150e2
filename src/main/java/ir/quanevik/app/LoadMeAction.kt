/*
 * Stores the user object returned by Api.me in Compose state.
 */
package ir.quanevik.app

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import org.json.JSONObject

// Reloads the signed-in user
suspend fun loadMeAction(t: String, me: MutableState<JSONObject?>) {
    // Becomes null when the body or its user object is missing.
    me.value = Api.me(t).body?.optJSONObject("user")
}
