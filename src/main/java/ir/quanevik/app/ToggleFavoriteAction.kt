package ir.quanevik.app

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api

// Toggles the favorite flag on the server; without a response body the local flag is just flipped.
suspend fun toggleFavoriteAction(t: String, id: Int, favoriteBusy: MutableState<Boolean>, favorite: MutableState<Boolean>, flash: MutableState<String?>) {
    // Busy is cleared before the result is checked, so failures also release it.
    val r = Api.toggleFavorite(t, id)
    favoriteBusy.value = false
    // The server's "active" value wins; a missing body flips the local flag instead.
    if (r.ok) favorite.value = r.body?.optBoolean("active") ?: !favorite.value
    else flash.value = r.error ?: "ثبت علاقه‌مندی انجام نشد."
}
