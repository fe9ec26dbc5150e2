package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.theme.Blue500
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.Navy800
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary
import ir.quanevik.app.ui.theme.Violet400
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/*
 * State accessors used by the support knowledge-base screen and the lazy item that
 * draws one article card, with its expand and collapse action.
 */
private fun internalValue(state: MutableState<Boolean>): Boolean = state.value
private fun setInternalValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun articlesValue(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun setArticles(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}
private fun loadingValue(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun errorValue(state: MutableState<String?>): String? = state.value
private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}
private fun openIdValue(state: MutableIntState): Int = state.intValue
private fun setOpenId(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun openBodyValue(state: MutableState<String?>): String? = state.value
private fun setOpenBody(state: MutableState<String?>, value: String?) {
    state.value = value
}

// One knowledge-base article card; tapping it toggles the full body.
@Composable
private fun LazyItemScope.kbArticleItem(
    scope: CoroutineScope,
    token: String,
    articles: MutableState<List<JSONObject>>,
    openId: MutableIntState,
    openBody: MutableState<String?>,
    index: Int,
) {
    val article = articlesValue(articles)[index]
    val id = optIntOrNull(article, "id") ?: 0
    // An id of 0 means no card is open, so articles with a missing id (mapped to 0) can never show
    // as open, even while openId is 0.
    val isOpen = openIdValue(openId) == id && id > 0
    val shape = RoundedCornerShape(16.dp)

    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clip(shape)
            .background(Navy800.copy(alpha = 0.7f))
            .border(1.dp, Blue500.copy(alpha = if (isOpen) 0.30f else 0.14f), shape)
            .clickable { toggleArticle(isOpen, id, scope, openId, openBody, token) }
            .padding(horizontal = 14.dp, vertical = 13.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                optStr(article, "title") ?: "بدون عنوان",
                color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The category tag and its spacer appear only when the article has a category label.
            optStr(article, "categoryLabel")?.let {
                Spacer(Modifier.width(7.dp))
                SupportTag(it, Violet400)
            }
        }
        val excerpt = optStr(article, "excerpt")
        if (excerpt != null) {
            Spacer(Modifier.height(7.dp))
            Text(
                excerpt, color = TextSecondary, fontSize = 11.sp,
                lineHeight = 21.sp, maxLines = if (isOpen) 100 else 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (isOpen) {
            Spacer(Modifier.height(10.dp))
            val body = openBodyValue(openBody)
            // A null body while open means the fetch has not finished yet.
            if (body == null) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Cyan400, strokeWidth = 2.dp)
            } else {
                Text(body, color = TextPrimary, fontSize = 12.sp, lineHeight = 23.sp)
            }
        }
    }
}

private fun toggleArticle(
    isOpen: Boolean,
    id: Int,
    scope: CoroutineScope,
    openId: MutableIntState,
    openBody: MutableState<String?>,
    token: String,
) {
    if (isOpen) {
        // Closing resets both states together; openId 0 closes every card and the body is fetched
        // again on the next open.
        setOpenId(openId, 0)
        setOpenBody(openBody, null)
    } else {
        setOpenId(openId, id)
        // The body is cleared before the load starts so the spinner shows instead of the body of
        // the previously opened article.
        setOpenBody(openBody, null)
        // The load runs in the caller's scope and writes its result into the shared openBody
        // state, not into this card.
        scope.launch { supportKbArticleLoader(token, id, openBody) }
    }
}

private suspend fun supportKbArticleLoader(
    token: String,
    id: Int,
    openBody: MutableState<String?>,
) {
    // Any exception from the request becomes null here, so a failed load ends with the fallback
    // message rather than leaving the spinner running.
    val body = runCatching { MrealtyApi.supportKbArticle(token, id) }
        .getOrNull()?.optString("body")
    setOpenBody(openBody, body ?: "خواندن مقاله انجام نشد.")
}
