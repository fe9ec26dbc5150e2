package ir.quanevik.app

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import org.json.JSONObject

/** Loads the signed-in user from /me and stores its "user" object (null when missing). */
private suspend fun loadMe(t: String, me: MutableState<JSONObject?>) {
    // A null body also sets me to null, clearing any previously loaded user.
    var body = Api.me(t).body
    me.value = body?.optJSONObject("user")
}
