package ir.quanevik.app.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.theme.Navy800
import ir.quanevik.app.ui.theme.TextMuted
import kotlinx.coroutines.CoroutineScope

private fun groupMediaTabFileClick(
    row: ChatMediaRow,
    context: Context,
    notice: MutableState<String>,
) {
    // Trimming first means a null URL and a blank or whitespace-only URL are both treated as
    // missing.
    val directUrl = row.url?.trim().orEmpty()
    if (directUrl.isEmpty()) {
        // The row id is logged so a row that arrived without a URL can be traced, while the user
        // only sees the notice.
        Log.w("ChatGroupMedia", "ردیف ${row.id} بدون نشانی از سرور آمد")
        groupMediaTabNotice(notice, "نشانی این فایل از سرور نیامده است.")
    } else if (row.kind == "voice") {
        // Voice messages play inline instead of opening an external viewer.
        ChatVoicePlayer.toggle(directUrl, 1f)
    } else if (!openDocument(context, row)) {
        // A false result from openDocument is shown to the user as a notice instead of failing
        // silently.
        groupMediaTabNotice(notice, "برنامه‌ای برای باز کردن این فایل نصب نیست.")
    }
}

private fun groupMediaTabLinkClick(
    context: Context,
    row: ChatMediaRow,
    notice: MutableState<String>,
) {
    val opened = openExternally(context, row.url)
    if (!opened) {
        groupMediaTabNotice(notice, "برنامه‌ای برای باز کردن این نشانی نصب نیست.")
    }
}

@Composable
private fun LazyItemScope.groupMediaTabItemRow(
    kind: GroupMediaKind,
    notice: MutableState<String>,
    context: Context,
    rows: MutableState<List<ChatMediaRow>>,
    i: Int,
) {
    val row = groupMediaTabRows(rows)[i]
    // Every kind other than Files is drawn as a link row.
    if (kind == GroupMediaKind.Files) {
        // Keyed on its inputs so the click lambda is rebuilt only when the row, notice or context
        // changes.
        val onClick = remember(row, notice, context) {
            { groupMediaTabFileClick(row, context, notice) }
        }
        FileRow(row, onClick)
    } else {
        val onClick = remember(context, row, notice) {
            { groupMediaTabLinkClick(context, row, notice) }
        }
        LinkRow(row, onClick)
    }
}

@Composable
private fun LazyItemScope.groupMediaTabMoreFooter(
    nextBefore: MutableState<Int?>,
    loadingMore: MutableState<Boolean>,
    scope: CoroutineScope,
    token: String,
    conversationId: Int,
    kind: GroupMediaKind,
    rows: MutableState<List<ChatMediaRow>>,
    err: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    val loadMoreError = groupMediaTabError(err)
    // A null cursor means there is no older page, so the footer hides the load-more action.
    val hasMore = groupMediaTabNextBefore(nextBefore) != null
    val isLoadingMore = groupMediaTabLoadingMore(loadingMore)
    // The keys are MutableState holders whose identity stays the same, so this lambda stays stable
    // and reads the current values when clicked.
    val onLoadMore = remember(
        nextBefore,
        loadingMore,
        scope,
        token,
        conversationId,
        kind,
        rows,
        err,
        loading,
    ) {
        {
            groupMediaTabLoadMore(
                nextBefore, loadingMore, scope, token, conversationId, kind, rows, err, loading,
            )
        }
    }
    TabFooter(
        err = loadMoreError,
        hasMore = hasMore,
        loadingMore = isLoadingMore,
        onMore = onLoadMore,
    )
}

@Composable
private fun MediaThumb(row: ChatMediaRow, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(Navy800)
            .then(if (row.url != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (row.url != null) {
            AsyncImage(
                model = row.url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(AppIcons.photo, null, Modifier.size(22.dp), tint = TextMuted)
        }
    }
}
