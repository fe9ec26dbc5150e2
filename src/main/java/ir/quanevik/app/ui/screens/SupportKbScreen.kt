package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.SelectChip
import ir.quanevik.app.ui.theme.Blue500
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.Navy800
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary
import ir.quanevik.app.ui.theme.Violet400
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows the knowledge-base part of the support profile screens: it loads the
// articles for the chosen audience, shows the audience chips and lists the results.
@Composable
fun SupportKbScreen(token: String, onBack: () -> Unit, padding: PaddingValues) {
    // false = راهنمای کاربر ، true = چک‌لیست داخلی. پیش‌فرض = «داخلی».
    val internalState = remember { mutableStateOf(true) }
    val articlesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val openIdState = remember { mutableIntStateOf(0) } // ۰ = هیچ، وگرنه id مقالهٔ باز
    val openBodyState = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on the audience, so toggling a chip cancels any load still running and reloads the
    // list for the new audience.
    LaunchedEffect(isInternal(internalState)) {
        setLoading(loadingState, true)
        setError(errorState, null)
        // Closes any open article, since its id may not be in the newly loaded list.
        setOpenId(openIdState, 0)
        val r = Api.kbArticles(token, if (isInternal(internalState)) "internal" else "public")
        // Cleared before branching so both success and failure end the loading state.
        setLoading(loadingState, false)
        if (r.ok) {
            val arr = r.body?.optJSONArray("items")
            // A missing "items" array gives an empty list, and entries that are not objects are
            // dropped.
            val list = if (arr != null) (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } else emptyList()
            setArticles(articlesState, list)
        } else {
            Log.w("SupportProfile", "پایگاه دانش خوانده نشد: ${r.code} ${r.error}")
            // The old list is cleared because the error text is only shown when the list is empty.
            setArticles(articlesState, emptyList())
            setError(errorState, r.error ?: "پایگاه دانش خوانده نشد.")
        }
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader("پایگاه دانش", onBack)
        // مبدل داخل/بیرون: انتخاب بین چک‌لیست اجرایی (داخلی) و راهنمای کاربر (public)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top
        ) {
            SelectChip("چک‌لیست داخلی", isInternal(internalState), Modifier.weight(1f)) {
                setInternal(internalState, true)
            }
            SelectChip("راهنمای کاربر", !isInternal(internalState), Modifier.weight(1f)) {
                setInternal(internalState, false)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // An empty list shows the error if there is one, otherwise the "no articles yet" message.
        if (isLoading(loadingState)) SupportLoading()
        else if (articlesOf(articlesState).isEmpty()) SupportErrorBox(errorOf(errorState) ?: "هنوز مقاله‌ای ثبت نشده است.")
        else LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = padding, verticalArrangement = Arrangement.spacedBy(9.dp)) {
            items(count = articlesOf(articlesState).size) { index ->
                kbArticleItem(scope, token, articlesState, openIdState, openBodyState, index)
            }
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}

/*
 * State accessors used by the support knowledge-base screen and the lazy item that
 * draws one article card, with its expand and collapse action.
 */
private fun isInternal(state: MutableState<Boolean>): Boolean = state.value
private fun setInternal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun articlesOf(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun setArticles(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}
private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun errorOf(state: MutableState<String?>): String? = state.value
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
    val article = articlesOf(articles)[index]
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
        scope.launch { loadKbArticleBody(token, id, openBody) }
    }
}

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