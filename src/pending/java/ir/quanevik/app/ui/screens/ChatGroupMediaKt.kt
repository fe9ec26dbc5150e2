package ir.quanevik.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.ImageViewer
import ir.quanevik.app.ui.theme.AmberGold
import ir.quanevik.app.ui.theme.BluePrimary
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.Navy900
import ir.quanevik.app.ui.theme.NavyDeep
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Paged archive of one conversation's media, files or links. All state is keyed on conversationId
 * and kind, so switching either one starts again from an empty list and a fresh first page.
 */
@Composable
fun GroupMediaTab(
    token: String,
    conversationId: Int,
    kind: GroupMediaKind,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    val rows = remember(conversationId, kind) { mutableStateOf<List<ChatMediaRow>>(emptyList()) }
    val nextBefore = remember(conversationId, kind) { mutableStateOf<Int?>(null) }
    val loading = remember(conversationId, kind) { mutableStateOf(true) }
    val loadingMore = remember(conversationId, kind) { mutableStateOf(false) }
    val err = remember(conversationId, kind) { mutableStateOf<String?>(null) }
    // Index into the url list, not into the rows; -1 means the viewer is closed.
    val viewerAt = remember(conversationId, kind) { mutableStateOf(-1) }
    val notice = remember(conversationId, kind) { mutableStateOf<String?>(null) }

    // Clears the notice again after a short delay.
    LaunchedEffect(notice.value) {
        if (notice.value != null) {
            delay(3500)
            notice.value = null
        }
    }

    // A null before loads the first page and replaces the rows. A cursor appends the next page.
    // Each call starts its own coroutine, and calls are not serialised against each other.
    fun fetch(before: Int?) {
        scope.launch {
            val append = before != null
            // Separate flags keep the full-screen spinner for the first page only. Later pages
            // show just the footer spinner.
            if (append) loadingMore.value = true else loading.value = true
            err.value = null
            try {
                val page = ApiClient.api.conversationMedia(
                    token, conversationId, kind.wire, before = before, limit = 40
                )
                // Appending keeps earlier rows in order. Row keys must stay unique across pages
                // because the lazy lists use them as item keys.
                rows.value = if (append) rows.value + page.results else page.results
                // A null cursor means no more pages, and it hides the footer.
                nextBefore.value = page.nextBefore
            } catch (e: Exception) {
                // An error is surfaced only while nothing has loaded. If a later page fails, the
                // rows already shown stay and err remains null.
                if (rows.value.isEmpty()) err.value = safeErrorMessage(e, "بارگذاری انجام نشد.")
            }
            // This runs on success and after a caught failure, so the matching spinner always
            // clears.
            if (append) loadingMore.value = false else loading.value = false
        }
    }

    LaunchedEffect(conversationId, kind) {
        fetch(null)
    }
    // Clears the rows when the keys change or the tab leaves composition.
    DisposableEffect(conversationId, kind) { onDispose { rows.value = emptyList() } }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    // Order matters here. The first-load spinner wins, then an error with no rows, then the empty
    // state. Only after those does the list for the kind show.
    when {
        loading.value -> Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = Cyan400,
                strokeWidth = 2.dp
            )
        }
        rows.value.isEmpty() && err.value != null -> Box(
            Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = err.value ?: "",
                color = DangerRose,
                fontSize = 12.sp,
                lineHeight = 21.sp
            )
        }
        rows.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when (kind) {
                GroupMediaKind.Media -> EmptyState(
                    "هنوز عکسی رد و بدل نشده",
                    "هر تصویری که در این گفتگو فرستاده شود، اینجا آرشیو می‌شود."
                )
                GroupMediaKind.Files -> EmptyState(
                    "فایلی در این گفتگو نیست",
                    "سند و پیوست‌های گفتگو اینجا جمع می‌شوند."
                )
                GroupMediaKind.Links -> EmptyState(
                    "لینکی رد و بدل نشده",
                    "هر نشانی وبی که در پیام‌ها بیاید اینجا فهرست می‌شود."
                )
            }
        }
        kind == GroupMediaKind.Media -> {
            // Rows without a url are dropped, so positions shift. For rows [a, null, b], urls is
            // [a, b] and tapping b opens index 1. Recomputed only when the rows list changes.
            val urls = remember(rows.value) { rows.value.mapNotNull { it.url } }
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(12.dp, 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Item keys come from row.key. Compose lazy grids reject duplicate keys.
                items(rows.value.size, key = { rows.value[it].key }) { idx ->
                    val row = rows.value[idx]
                    val url = row.url
                    Box(
                        Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(NavyDeep)
                            .then(
                                // The viewer pages through the url list, not through the rows.
                                if (url != null) Modifier.clickable { viewerAt.value = urls.indexOf(url) }
                                else Modifier
                            )
                    ) {
                        if (url != null) {
                            Image(
                                painter = rememberAsyncImagePainter(url),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            Icon(
                                Icons.Outlined.Image,
                                contentDescription = null,
                                tint = TextMuted,
                                modifier = Modifier
                                    .size(22.dp)
                                    .align(Alignment.Center)
                            )
                        }
                    }
                }
                // The footer shows when there is an error or a further page to load.
                if (err.value != null || nextBefore.value != null) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            val errMsg = err.value
                            // An in-flight page takes priority over showing the error text.
                            if (loadingMore.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Cyan400,
                                    strokeWidth = 2.dp
                                )
                            } else if (errMsg != null) {
                                Text(
                                    text = errMsg,
                                    color = DangerRose,
                                    fontSize = 11.sp,
                                    modifier = Modifier.clickable { fetch(nextBefore.value) }
                                )
                            } else {
                                // Reaching the end of the grid loads the next page.
                                LaunchedEffect(nextBefore.value) { fetch(nextBefore.value) }
                            }
                        }
                    }
                }
            }
            // The viewer is drawn inside the Media branch, so switching kind or conversation also
            // resets viewerAt through the remember keys.
            if (viewerAt.value >= 0) {
                ImageViewer(
                    urls,
                    viewerAt.value,
                    { viewerAt.value = -1 }
                )
            }
        }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp, 8.dp)
        ) {
            items(rows.value.size, key = { rows.value[it].key }) { idx ->
                val row = rows.value[idx]
                // Media is handled above, so this list only holds Files or Links rows.
                if (kind == GroupMediaKind.Files) {
                    FileRow(
                        row,
                        onOpen = {
                            val u = row.url
                            if (u != null) openMediaUrl(context, u)
                        },
                        onSave = {
                            val u = row.url
                            if (u != null) {
                                // A null uri is the failure signal. The notice text depends on it.
                                val uri = saveToDownloads(context, u, row.fileName)
                                notice.value = if (uri != null) "فایل در پوشهٔ دانلودها ذخیره شد."
                                else "ذخیرهٔ فایل انجام نشد."
                            }
                        }
                    )
                } else {
                    // For links the whole message body is treated as the address.
                    LinkRow(row)
                }
            }
            if (err.value != null || nextBefore.value != null) {
                item {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        val errMsg = err.value
                        if (loadingMore.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Cyan400,
                                strokeWidth = 2.dp
                            )
                        } else if (errMsg != null) {
                            Text(
                                text = errMsg,
                                color = DangerRose,
                                fontSize = 11.sp,
                                modifier = Modifier.clickable { fetch(nextBefore.value) }
                            )
                        } else {
                            // Reaching the end of the list loads the next page.
                            LaunchedEffect(nextBefore.value) { fetch(nextBefore.value) }
                        }
                    }
                }
            }
        }
    }

    // Transient notice shown over the tab; a tap dismisses it.
    notice.value?.let { msg ->
        Text(
            text = msg,
            color = TextPrimary,
            fontSize = 11.sp,
            lineHeight = 19.sp,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(14.dp, 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(DangerRose.copy(alpha = 0.9f))
                .clickable { notice.value = null }
                .padding(14.dp, 8.dp)
        )
    }
    }
}

/**
 * Rows without a url render with the attachment icon and no save action. Tapping them does
 * nothing.
 */
@Composable
private fun FileRow(row: ChatMediaRow, onOpen: () -> Unit, onSave: () -> Unit) {
    // This flag gates the row click, the icon choice and the save button together.
    val hasFile = row.url != null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Navy900.copy(alpha = 0.5f))
            .clickable(enabled = hasFile, onClick = onOpen)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Cyan400.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (hasFile) Icons.Outlined.InsertDriveFile else Icons.Outlined.AttachFile,
                contentDescription = null,
                tint = Cyan400,
                modifier = Modifier.size(20.dp)
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            modifier = Modifier.weight(1f)
        ) {
            // A fallback label is used when the file name is null.
            Text(
                text = row.fileName ?: "فایل پیوست",
                color = TextPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                shortTime(row.createdAt),
                color = TextMuted,
                fontSize = 10.sp,
                lineHeight = 17.sp
            )
        }
        if (hasFile) {
            Text(
                text = "ذخیره",
                color = AmberGold,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .border(1.dp, AmberGold.copy(alpha = 0.25f), RoundedCornerShape(9.dp))
                    .clickable(onClick = onSave)
                    .padding(horizontal = 10.dp, vertical = 5.dp)
            )
        }
    }
}

@Composable
private fun LinkRow(row: ChatMediaRow) {
    val context = LocalContext.current
    // Only surrounding whitespace is removed. The same string is opened on tap and shown as the
    // label.
    val url = row.body.trim()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Navy900.copy(alpha = 0.5f))
            .clickable { openMediaUrl(context, url) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(BluePrimary.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Outlined.Link, contentDescription = null, tint = BluePrimary, modifier = Modifier.size(18.dp))
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = url.removePrefix("https://").removePrefix("http://"),
                color = BluePrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                shortTime(row.createdAt),
                color = TextMuted,
                fontSize = 10.sp,
                lineHeight = 17.sp
            )
        }
        Icon(Icons.Outlined.OpenInNew, contentDescription = null, tint = TextMuted, modifier = Modifier.size(16.dp))
    }
}
