package ir.quanevik.app

import android.content.Context
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.PushRegistrar

/** Unregister this device's push token before revoking the auth token. */
private suspend fun unregisterAndLogoutA(context: Context, t: String) {
    // Unregistering runs first because it still needs the token that logout revokes.
    PushRegistrar.unregister(context, t); Api.logout(t)
}
