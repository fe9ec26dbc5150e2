package ir.quanevik.app

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.HomeSection
import ir.quanevik.app.data.Repository

private suspend fun loadHome(sectionsState: MutableState<List<HomeSection>?>, homeFailed: MutableState<Boolean>) {
    val sections = Repository.home()
    sectionsState.value = sections
    // Only a null result marks failure; an empty list counts as loaded.
    homeFailed.value = sections == null
}
