package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.ui.unit.dp
import ir.quanevik.app.data.Api
import ir.quanevik.app.ui.components.SelectChip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows the knowledge-base part of the support profile screens: it loads the
// articles for the chosen audience, shows the audience chips and lists the results.
// Members used here and declared elsewhere:
// private fun isInternal(internalState: MutableState<Boolean>): Boolean
// private fun setInternal(internalState: MutableState<Boolean>, value: Boolean)
// private fun articlesOf(articlesState: MutableState<List<JSONObject>>): List<JSONObject>
// private fun setArticles(articlesState: MutableState<List<JSONObject>>, list: List<JSONObject>)
// private fun isLoading(loadingState: MutableState<Boolean>): Boolean
// private fun setLoading(loadingState: MutableState<Boolean>, value: Boolean)
// private fun errorOf(errorState: MutableState<String?>): String?
// private fun setError(errorState: MutableState<String?>, message: String?)
// private fun setOpenId(openIdState: MutableIntState, id: Int)
@Composable
fun SupportKbScreen(token: String, onBack: () -> Unit, padding: PaddingValues) {
    // false = راهنمای کاربر ، true = چک‌لیست داخلی. پیش‌فرض = «داخلی».
    val internalState = remember { mutableStateOf(true) }
    val articlesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val openIdState = remember { mutableIntStateOf(0) } // ۰ = هیچ، وگرنه id مقالهٔ باز
    val openBodyState = remember { mutableStateOf<JSONObject?>(null) }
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
                articleItem(scope, token, articlesState, openIdState, openBodyState, this, index)
            }
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}

@Composable
private fun articleItem(scope: CoroutineScope, token: String, articlesState: MutableState<List<JSONObject>>, openIdState: MutableIntState, openBodyState: MutableState<JSONObject?>, item: LazyItemScope, index: Int) {
    // The list can be replaced between composition passes, so an out-of-range index draws nothing.
    val a = articlesOf(articlesState).getOrNull(index) ?: return
                SupportArticleRow(a, openIdState.intValue == a.optInt("id"), {
                    // Tapping the open article closes it, because 0 means no article is open.
                    if (openIdState.intValue == a.optInt("id")) setOpenId(openIdState, 0)
                    else {
                        val aid = a.optInt("id")
                        // Clears the previous body so a stale article is not shown while this one
                        // loads.
                        setOpenId(openIdState, aid); openBodyState.value = null
                        scope.launch {
                            val d = Api.kbArticle(token, aid)
                            // Only applies the result if this article is still the open one, so a
                            // late reply cannot overwrite a newer selection; on failure the body
                            // stays null.
                            if (openIdState.intValue == aid) openBodyState.value = if (d.ok) d.body?.optJSONObject("item") else null
                        }
                    }
                }, if (openIdState.intValue == a.optInt("id")) openBodyState.value else null)
}
