package ir.quanevik.app

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import org.json.JSONObject

// Reloads the signed-in user
suspend fun reloadMeAction(t: String, me: MutableState<JSONObject?>) {
    // Any response lacking a "user" object leaves me null.
    me.value = Api.me(t).body?.optJSONObject("user")
}
