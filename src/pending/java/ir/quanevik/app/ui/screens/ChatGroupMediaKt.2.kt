@file:JvmName("ChatGroupMediaKt")

package ir.quanevik.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optIntOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getRows(state: MutableState<List<ChatMediaRow>>) = state.value
private fun setRows(state: MutableState<List<ChatMediaRow>>, value: List<ChatMediaRow>) { state.value = value }
private fun getNextBefore(state: MutableState<Int?>) = state.value
private fun setNextBefore(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun getLoading(state: MutableState<Boolean>) = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getLoadingMore(state: MutableState<Boolean>) = state.value
private fun setLoadingMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getErr(state: MutableState<String?>) = state.value
private fun setErr(state: MutableState<String?>, value: String?) { state.value = value }
private fun getViewerAt(state: MutableState<Int>) = state.value
private fun setViewerAt(state: MutableState<Int>, value: Int) { state.value = value }
private fun getNotice(state: MutableState<String?>) = state.value
private fun setNotice(state: MutableState<String?>, value: String?) { state.value = value }

/** Loads one page of the tab's media; with [before] set, the page is appended to the rows without duplicate keys. */
private fun fetch(
    scope: CoroutineScope,
    token: String,
    conversationId: Int,
    kind: GroupMediaKind,
    rows: MutableState<List<ChatMediaRow>>,
    nextBefore: MutableState<Int?>,
    err: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    before: Int?,
) {
    scope.launch {
        val r = Api.chatMedia(token, conversationId, kind.api, before)
        if (r.ok) {
            val items = r.body?.optJSONArray("items")
            val parsed = buildList {
                if (items != null) for (i in 0 until items.length()) {
                    // Entries that are not objects, or that rowOf maps to null, are skipped.
                    items.optJSONObject(i)?.let(::rowOf)?.let(::add)
                }
            }
            // A page fetched with a cursor is appended, and distinctBy keeps the first row per
            // key, so the row already shown wins. For example, keys [a, b] plus a page [b, c] give
            // [a, b, c]. Without a cursor, the page replaces all rows.
            val merged = if (before != null) (rows.value + parsed).distinctBy { it.key } else parsed
            rows.value = merged
            // A missing nextBefore becomes null, which ends paging.
            nextBefore.value = r.body?.optIntOrNull("nextBefore")
            err.value = null
        } else {
            // On failure, the rows and the cursor stay as they were, so only the error changes.
            err.value = r.error ?: "دریافت فهرست ناموفق بود."
        }
        // Both flags are cleared on success and on failure, so the footer can retry after an
        // error.
        loading.value = false
        loadingMore.value = false
    }
}

private fun loadMore(
    nextBefore: MutableState<Int?>,
    loadingMore: MutableState<Boolean>,
    scope: CoroutineScope,
    token: String,
    conversationId: Int,
    kind: GroupMediaKind,
    rows: MutableState<List<ChatMediaRow>>,
    err: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // With no cursor, this returns before loadingMore is set.
    val before = getNextBefore(nextBefore) ?: return
    setLoadingMore(loadingMore, true)
    fetch(scope, token, conversationId, kind, rows, nextBefore, err, loading, loadingMore, before)
}

@Composable
private fun androidx.compose.foundation.lazy.grid.LazyGridItemScope.GroupMediaItem(
    images: List<String>,
    viewerAt: MutableState<Int>,
    rows: MutableState<List<ChatMediaRow>>,
    it: Int,
) {
    val row = getRows(rows)[it]
    MediaThumb(row) {
        // Rows without a url, or whose url is not in images, open no viewer. With duplicate urls,
        // the first match is opened.
        val idx = row.url?.let { images.indexOf(it) } ?: -1
        if (idx >= 0) setViewerAt(viewerAt, idx)
    }
}

@Composable
private fun androidx.compose.foundation.lazy.grid.LazyGridItemScope.GroupMediaFooter(
    nextBefore: MutableState<Int?>,
    loadingMore: MutableState<Boolean>,
    scope: CoroutineScope,
    token: String,
    conversationId: Int,
    kind: GroupMediaKind,
    rows: MutableState<List<ChatMediaRow>>,
    err: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    TabFooter(
        err = getErr(err),
        hasMore = getNextBefore(nextBefore) != null,
        loadingMore = getLoadingMore(loadingMore),
        onMore = { loadMore(nextBefore, loadingMore, scope, token, conversationId, kind, rows, err, loading) },
    )
}
