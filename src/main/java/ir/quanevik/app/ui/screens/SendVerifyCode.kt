/*
 * Asks the API to send a verification code and updates the sending, cooldown and message state
 * from the result.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api

internal suspend fun sendVerifyCode(
    token: String,
    sending: MutableState<Boolean>,
    cooldown: MutableIntState,
    flash: MutableState<String?>,
    error: MutableState<String?>
) {
    val r = Api.sendVerifyCode(token)
    sending.value = false
    // The cooldown is set to 60 only on success; a failure leaves it unchanged.
    if (r.ok) { cooldown.value = 60; flash.value = "کد پیامک شد" }
    else error.value = r.error
}
