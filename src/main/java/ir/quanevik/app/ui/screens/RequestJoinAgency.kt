/*
 * Sends a join request for one agency id and reports success through flash or failure through
 * error.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api

internal suspend fun requestJoinAgency(
    token: String,
    id: Int,
    requested: MutableState<Set<Int>>,
    flash: MutableState<String?>,
    error: MutableState<String?>
) {
    val r = Api.requestJoinAgency(token, id)
    if (r.ok) {
        // A new set is assigned; adding an id that is already present leaves the contents
        // unchanged.
        requested.value = requested.value + id
        flash.value = "درخواست شما ارسال شد"
    } else error.value = r.error
}
