package ir.quanevik.app

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.PropertyDetail
import ir.quanevik.app.data.Repository

// Loads the property detail for the top Detail screen
suspend fun loadPropertyDetailAction(top: Screen, detail: MutableState<PropertyDetail?>, failed: MutableState<Boolean>) {
    // Throws ClassCastException unless top is a Screen.Detail.
    detail.value = Repository.property((top as Screen.Detail).slug)
    // A null result flags failure.
    failed.value = detail.value == null
}
