/*
 * Submits the entered phone code to the API and writes the result into Compose state holders that
 * the caller reads.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api

internal suspend fun confirmPhone(
    token: String,
    code: MutableState<String>,
    verifying: MutableState<Boolean>,
    verified: MutableState<Boolean>,
    flash: MutableState<String?>,
    error: MutableState<String?>,
    onChanged: () -> Unit
) {
    val r = Api.confirmPhone(token, code.value)
    // Cleared before the result is checked, so verifying resets on both success and failure.
    verifying.value = false
    // On success, onChanged runs last, after the code is emptied and the flash message is set.
    if (r.ok) { verified.value = true; code.value = ""; flash.value = "شماره تأیید شد"; onChanged() }
    else error.value = r.error
}
