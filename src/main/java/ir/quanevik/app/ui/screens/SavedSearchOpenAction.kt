package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.SavedSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SavedSearchOpenAction(
    private val scope: CoroutineScope,
    private val onOpen: (SavedSearch) -> Unit,
    private val search: SavedSearch,
    private val token: String
) : () -> Unit {

    override fun invoke() {
        // Mark the search as checked in the background, then open it right away
        scope.launch {
            Api.markSearchChecked(token, search.id)
        }
        // Opening never waits for the launched call, and its result is ignored, so a failed mark
        // goes unnoticed.
        onOpen(search)
    }
}
