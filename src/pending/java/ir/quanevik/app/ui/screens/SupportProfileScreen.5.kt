package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State readers and writers for the access requests screen, and the routine that sends an access
// decision and updates that state.
private fun readRequests(state: MutableState<List<JSONObject>>) = state.value
private fun writeRequests(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
private fun readCanDecide(state: MutableState<Boolean>): Boolean = state.value
private fun writeCanDecide(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readLoading(state: MutableState<Boolean>) = state.value
private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String?>): String? = state.value
private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

private fun readBusy(state: MutableState<Boolean>) = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlash(state: MutableState<String?>): String? = state.value
private fun writeFlash(state: MutableState<String?>, value: String?) { state.value = value }

private fun readReloadKey(state: MutableIntState) = state.intValue
private fun writeReloadKey(state: MutableIntState, value: Int) { state.intValue = value }

private fun decideRequest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    token: String,
    flash: MutableState<String?>,
    reloadKey: MutableIntState,
    id: Int,
    approve: Boolean,
) {
    // Set before launching so the busy flag is already true while the request is in flight, not
    // only once the coroutine starts.
    writeBusy(busy, true)
    scope.launch {
        val r = Api.decideAccessRequest(token, id, approve)
        // Cleared on both outcomes, before the result is checked, so a rejected decision does not
        // leave the flag set.
        writeBusy(busy, false)
        if (r.ok) {
            writeFlash(flash, if (approve) "دسترسی تأیید شد." else "درخواست رد شد.")
            // Only a successful decision bumps the key, for example from 3 to 4, so a failure
            // leaves the list unchanged.
            writeReloadKey(reloadKey, readReloadKey(reloadKey) + 1)
        } else {
            Log.w("SupportProfile", "تصمیم دسترسی ثبت نشد: ${r.code} ${r.error}")
            // Falls back to a generic message when the response carries no error text.
            writeFlash(flash, r.error ?: "تصمیم ثبت نشد.")
        }
    }
}
