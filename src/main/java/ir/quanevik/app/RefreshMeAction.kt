package ir.quanevik.app

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import org.json.JSONObject

// Reloads the signed-in user
suspend fun refreshMeAction(t: String, me: MutableState<JSONObject?>) {
    // Without a body or "user" object, me becomes null.
    me.value = Api.me(t).body?.optJSONObject("user")
}
