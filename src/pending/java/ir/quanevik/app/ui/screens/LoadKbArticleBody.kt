package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr

/** متن یک مقالهٔ پایگاه دانش را می‌گیرد و در `openBody` می‌گذارد؛ در خطا پیام خطا را. */
private suspend fun loadKbArticleBody(token: String, id: Int, openBody: MutableState<String?>) {
    val r = Api.kbArticle(token, id)
    // A successful reply without an article or body sets openBody to null, not to an error
    // message.
    openBody.value = if (r.ok) r.body?.optJSONObject("article")?.optStr("body")
    else {
        Log.w("SupportProfile", "مقالهٔ $id خوانده نشد: ${r.code} ${r.error}")
        // A failure always stores text, even when the reply carries no error.
        r.error ?: "متن مقاله خوانده نشد."
    }
}
