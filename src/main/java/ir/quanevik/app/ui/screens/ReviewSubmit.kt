/*
 * Sends a rating and review text through Api.submitReview and writes the outcome into Compose
 * state holders passed in by the caller.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.Api

internal suspend fun sendReview(
    token: String,
    targetType: String,
    targetId: Int,
    ratingState: MutableIntState,
    textState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    doneState: MutableState<Boolean>,
    itemsState: MutableState<List<ReviewItem>>,
    averageState: MutableState<Double>,
    totalState: MutableIntState,
    errorState: MutableState<String?>
) {
    val r = Api.submitReview(token, targetType, targetId, ratingState.intValue, textState.value.trim())
    // The sending flag is cleared before branching, so it drops whether the request succeeds or
    // fails.
    sendingState.value = false
    if (r.ok) {
        doneState.value = true
        // The text is cleared only on success, so a failed send keeps what the user typed.
        textState.value = ""
        // Refresh the list so the new review shows up
        loadReviews(targetType, targetId, itemsState, averageState, totalState, errorState)
    } else errorState.value = r.error
}
