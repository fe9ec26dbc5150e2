/*
 * Deletes one saved search when invoked as a plain callback: it gives long-press haptic feedback,
 * calls the delete endpoint inside the given scope, and on success reruns the supplied load
 * function to refresh the shared list, otherwise writing the returned error into the error state.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.SavedSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SavedSearchDeleteAction(
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val token: String,
    private val search: SavedSearch,
    private val listState: MutableState<List<SavedSearch>>,
    private val errorState: MutableState<String?>,
    private val load: suspend (String, MutableState<List<SavedSearch>>, MutableState<String?>) -> Unit
) : () -> Unit {

    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Feedback fires at once, before the delete call starts in the coroutine.
        scope.launch {
            val r = Api.deleteSavedSearch(token, search.id)
            if (r.ok) {
                // Reload the list after a successful delete
                load(token, listState, errorState)
            } else {
                // On failure the list state is left as it was.
                errorState.value = r.error
            }
        }
    }
}
