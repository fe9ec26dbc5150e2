package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import ir.quanevik.app.ui.components.toLatinDigits

// Requests an OTP for the entered number. On success the resend cooldown starts
// at 60; otherwise the error from the server is shown.
internal suspend fun sendOtp(
    phone: MutableState<String>,
    busy: MutableState<Boolean>,
    cooldown: MutableIntState,
    error: MutableState<String?>,
) {
    val r = Api.requestOtp(phone.value.toLatinDigits().trim())
    // busy is cleared before the result is checked, so the form unlocks after both success and
    // failure.
    busy.value = false
    if (r.ok) cooldown.intValue = 60 else error.value = r.error
}
