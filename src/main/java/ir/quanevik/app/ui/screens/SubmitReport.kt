/*
 * Sends a report about the given user through Api, then calls onDone on success or stores the
 * returned error.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api

internal suspend fun submitReport(
    token: String,
    userId: Int,
    onDone: () -> Unit,
    reason: MutableState<String?>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val reasonText = reason.value ?: "other"
    val noteText = note.value.trim()
    val r = Api.reportUser(token, userId, reasonText, noteText)
    // Busy is cleared on success and failure alike, before onDone runs.
    busy.value = false
    if (r.ok) onDone() else error.value = r.error
}
