/*
 * Shows one tab of a group conversation's shared items: a three-column image grid for Media, and a
 * list of file, voice or link rows for the other kinds. GroupMediaTab creates every piece of state
 * as a MutableState keyed on the conversation and kind. It passes these objects down to the row
 * and footer composables and to fetch, which writes results back from a coroutine. Paging uses a
 * cursor: fetch stores the server's nextBefore, and loadMore sends it back until the server
 * returns none. Failed opens and saves show a notice that clears itself after a few seconds.
 */
package ir.quanevik.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.ImageViewer
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.AmberGold
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.Navy700
import ir.quanevik.app.ui.theme.Navy800
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps a missing or JSON-null key apart from a real value. A size absent from the payload
 * therefore stays null, where optLong alone would give 0.
 */
private fun JSONObject.optLongOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null

/** Builds a media row from its JSON form; the key falls back to the numeric id. */
private fun rowOf(o: JSONObject): ChatMediaRow {
    // optInt gives 0 when "id" is absent, so such a row's key becomes "0" unless the JSON carries
    // its own key.
    val serverId = o.optInt("id")
    // Arguments are positional, so their order here must match the ChatMediaRow constructor's
    // parameter order. The sender falls back to the Persian word for user and the kind to an empty
    // string, so checks such as kind == "voice" never see null.
    return ChatMediaRow(
        o.optStr("key") ?: serverId.toString(),
        serverId,
        o.optStr("at"),
        o.optStr("senderName") ?: "کاربر",
        o.optBoolean("mine"),
        o.optStr("kind") ?: "",
        o.optStr("url"),
        o.optStr("name"),
        o.optLongOrNull("size"),
        o.optStr("title"),
        o.optStr("text"),
    )
}

/** Persian byte-size label; null for an unknown / zero size. */
private fun bytesLabel(bytes: Long?): String? {
    // Null and non-positive sizes give no label, so callers can drop it with listOfNotNull.
    if (bytes == null || bytes <= 0) return null
    val units = listOf("بایت", "کیلوبایت", "مگابایت", "گیگابایت")
    var value = bytes.toDouble()
    var unit = 0
    // Divides by 1024 until the value is under 1024 or the largest unit is reached. For example,
    // 1536 becomes 1.5 at unit index 1, and sizes past the last unit stay in that unit as a large
    // number.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Plain bytes are shown whole, while larger units get one decimal with a trailing ".0"
    // removed, so 2048 gives "2" and 1536 gives "1.5". Locale.ROOT keeps a dot as the separator
    // before the text is handed to fa.
    val number = if (unit == 0) value.toLong().toString()
    else String.format(Locale.ROOT, "%.1f", value).removeSuffix(".0")
    return "${fa(number)} ${units[unit]}"
}

/** Upper-cased file extension from the name/url, or null. */
private fun extLabel(name: String?, url: String?): String? {
    // The name wins over the url, and with both null there is no label.
    val target = name ?: url ?: return null
    // Matches 1 to 6 letters or digits after a dot, followed by the end of the text or a query or
    // fragment marker. So "a/report.pdf?x=1" yields "pdf" and "archive.tar.gz" yields "gz". A name
    // without such an ending yields null.
    val ext = Regex("\\.([A-Za-z0-9]{1,6})(?:[?#]|$)").find(target)?.groupValues?.get(1)
    return ext?.uppercase(Locale.ROOT)
}

/**
 * The host of a link, with a leading "www." stripped. Falls back to the generic
 * "لینک" when the link has no usable host (null / blank / unparsable).
 */
private fun domainOf(url: String?): String {
    // Null or blank input goes straight to the fallback label without parsing.
    val raw = url?.trim().orEmpty()
    if (raw.isEmpty()) return "لینک"
    // Uri.parse is lenient: text without a scheme, such as a bare host followed by a path, parses
    // with a null host and so gets the fallback label. The catch only logs an unexpected
    // exception.
    val host = try {
        Uri.parse(raw).host
    } catch (e: Exception) {
        Log.w(TAG, "دامنهٔ لینک خوانده نشد: $raw", e)
        null
    }
    return host?.removePrefix("www.")?.takeIf { it.isNotBlank() } ?: "لینک"
}

/**
 * Open a link with an external app via an `ACTION_VIEW` intent
 * (FLAG_ACTIVITY_NEW_TASK so it also works from a non-Activity context).
 *
 * Returns true when the launch succeeded, false when there is no url or the
 * launch failed.
 */
private fun openExternally(context: Context, url: String?): Boolean {
    // Trimming first means a url of only spaces counts as missing and returns false without
    // touching the context.
    val raw = url?.trim().orEmpty()
    if (raw.isEmpty()) return false
    return try {
        // Every exception, including ActivityNotFoundException when no app handles the uri, is
        // logged and turned into false. The caller maps that false to a notice.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(raw))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (e: Exception) {
        Log.w(TAG, "باز کردن نشانی شکست خورد: $raw", e)
        false
    }
}

/** MIME type for a file url/name, derived from its extension; falls back to a wildcard. */
private fun mimeOf(name: String?, url: String?): String {
    // Reuses extLabel's extension rules and lowercases the result, since MimeTypeMap lookups use
    // lowercase extensions, so "PDF" becomes "pdf".
    val ext = extLabel(name, url)?.lowercase(Locale.ROOT)
    if (ext != null) {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let { return it }
    }
    // A missing or unknown extension gives the wildcard type, leaving the choice of viewer to the
    // system.
    return "*/*"
}

/**
 * Open a file with an installed viewer (ACTION_VIEW, typed by its extension,
 * with read permission granted). Returns true only when a viewing app is
 * launched; false when there is no url or no app can open it.
 */
private fun openDocument(context: Context, row: ChatMediaRow): Boolean {
    val raw = row.url?.trim().orEmpty()
    if (raw.isEmpty()) return false
    // The type comes from the row's name first and the url second. A file named "notes.txt" behind
    // a url without an extension is therefore still typed as plain text.
    val type = mimeOf(row.name, raw)
    return try {
        // setDataAndType sets both at once, because Intent.setData clears the type and setType
        // clears the data. The read-permission flag covers content uris.
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(raw), type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "برنامه‌ای برای نوع $type نصب نیست: $raw", e)
        false
    } catch (e: Exception) {
        Log.w(TAG, "باز کردن فایل شکست خورد: $raw", e)
        false
    }
}

/**
 * Log tag shared by every warning in this file.
 */
private const val TAG = "ChatGroupMedia"

private fun groupMediaTabFileClick(
    row: ChatMediaRow,
    context: Context,
    notice: MutableState<String?>,
) {
    // Trims the url once and passes the same trimmed string to the player. FileRow and
    // GroupMediaDisposeEffect compare ChatVoicePlayer.playingUrl against the trimmed url, so this
    // form must match.
    val directUrl = row.url?.trim().orEmpty()
    if (directUrl.isEmpty()) {
        Log.w(TAG, "ردیف ${row.id} بدون نشانی از سرور آمد")
        setNotice(notice, "نشانی این فایل از سرور نیامده است.")
    } else if (row.kind == "voice") {
        // Voice messages play inline instead of opening an external viewer.
        ChatVoicePlayer.toggle(directUrl, 1f)
    } else if (!openDocument(context, row)) {
        // openDocument returns false both when no app is installed and on other launch errors, and
        // this notice covers both.
        setNotice(notice, "برنامه‌ای برای باز کردن این فایل نصب نیست.")
    }
}

private fun groupMediaTabLinkClick(
    context: Context,
    row: ChatMediaRow,
    notice: MutableState<String?>,
) {
    // Every false result, including a blank url, leads to the same "no app" notice.
    val opened = openExternally(context, row.url)
    if (!opened) {
        setNotice(notice, "برنامه‌ای برای باز کردن این نشانی نصب نیست.")
    }
}

@Composable
private fun LazyItemScope.groupMediaTabItemRow(
    kind: GroupMediaKind,
    notice: MutableState<String?>,
    context: Context,
    rows: MutableState<List<ChatMediaRow>>,
    i: Int,
    scope: CoroutineScope,
    token: String,
) {
    // Reads the row by index from the current list, which is the same state the enclosing items
    // call sized itself from.
    val row = getRows(rows)[i]
    if (kind == GroupMediaKind.Files) {
        // remember keyed on the row, the notice state and the context keeps one lambda instance
        // across recompositions while these stay equal.
        val onClick = remember(row, notice, context) {
            { groupMediaTabFileClick(row, context, notice) }
        }
        // Unlike onClick, the save lambda is rebuilt on each composition. It captures the scope
        // and token, so the download runs in the tab's coroutine scope.
        FileRow(row, onClick, onSave = { saveMediaRow(scope, context, token, row, notice) })
    } else {
        // Same caching as the file branch, for a link row's tap.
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
    err: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Each state is read once here, so the footer recomposes when any of them changes. hasMore is
    // true exactly while a nextBefore cursor is stored.
    val loadMoreError = getErr(err)
    val hasMore = getNextBefore(nextBefore) != null
    val isLoadingMore = getLoadingMore(loadingMore)
    // The lambda is remembered on every state object and argument it captures. A new token,
    // conversation or kind therefore yields a fresh callback rather than one holding old values.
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
            loadMore(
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
    // Square tile clipped to rounded corners. Only a row with a non-null url is clickable, so a
    // tap on a placeholder tile does nothing.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(Navy800)
            .then(if (row.url != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // A photo icon stands in when the row has no url.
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

// Draws one file or voice message row in a group chat's media list.
@Composable
private fun FileRow(row: ChatMediaRow, onClick: () -> Unit, onSave: () -> Unit) {
    // Voice rows are recognised only by the exact kind "voice".
    val isVoice = row.kind == "voice"
    val trimmedUrl = row.url?.trim()?.takeIf { it.isNotEmpty() }
    // playing is true only when this row's trimmed url equals ChatVoicePlayer.playingUrl, the same
    // trimmed form that groupMediaTabFileClick passes to toggle.
    val playing = isVoice && trimmedUrl != null && ChatVoicePlayer.playingUrl == trimmedUrl

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Navy700),
            contentAlignment = Alignment.Center,
        ) {
            // Non-voice rows get a document icon, and a voice row gets pause while it is playing
            // and play otherwise. Only the two voice icons carry a content description.
            when {
                !isVoice -> Icon(
                    AppIcons.doc,
                    contentDescription = null,
                    tint = Cyan400,
                    modifier = Modifier.size(20.dp),
                )
                playing -> Icon(
                    AppIcons.pause,
                    contentDescription = "توقف پخش",
                    tint = Cyan400,
                    modifier = Modifier.size(20.dp),
                )
                else -> Icon(
                    AppIcons.play,
                    contentDescription = "پخش پیام صوتی",
                    tint = Cyan400,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Voice rows always show a fixed label. Files show their name or a generic fallback,
            // cut to one line with an ellipsis.
            Text(
                if (isVoice) "پیام صوتی" else (row.name ?: "فایل"),
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            if (isVoice) {
                VoiceWave(playing)
                Spacer(Modifier.height(3.dp))
            } else {
                // Extension and size each drop out when unknown, giving "PDF · <size>" or just
                // "PDF". With neither, both the line and its spacer are skipped.
                val parts = listOfNotNull(extLabel(row.name, row.url), bytesLabel(row.size))
                if (parts.isNotEmpty()) {
                    Text(parts.joinToString(" · "), color = TextSecondary, fontSize = 11.sp)
                    Spacer(Modifier.height(2.dp))
                }
            }
            // Joins the sender, or the word for "you" on the user's own rows, with the
            // GroupTime.jalali date when that is non-empty. Voice rows add their size here, since
            // they have no extension line.
            Text(
                listOfNotNull(
                    if (row.mine) "شما" else row.senderName,
                    GroupTime.jalali(row.at).ifEmpty { null },
                    if (isVoice) bytesLabel(row.size) else null,
                ).joinToString(" · "),
                color = TextMuted,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Files with an address can also be kept in the device's Downloads.
        if (!isVoice && trimmedUrl != null) {
            // The save chip has its own clickable, so a tap on it runs onSave rather than the
            // row's onClick.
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

// Draws one shared link as a tappable row with a domain badge, title, and sender line.
@Composable
private fun LinkRow(row: ChatMediaRow, onClick: () -> Unit) {
    // domainOf is called once per composition, and its result feeds both the badge letter and the
    // first text line.
    val domain = domainOf(row.url)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).background(Navy700),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows the domain's first character upper-cased. With the fallback label
            // this is a Persian letter, which uppercase leaves unchanged.
            Text(
                text = domain.take(1).uppercase(),
                color = Cyan400,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = domain,
                color = Cyan400,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Takes the first non-null of title, message text and raw url. If that value is blank,
            // the line and its spacer are hidden, even when a later field has text.
            val title = row.title ?: row.text ?: row.url
            if (!title.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = title,
                    color = TextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            Spacer(Modifier.height(3.dp))
            // Same who-and-when line as in FileRow, without a size.
            val whoWhen = listOfNotNull(
                if (row.mine) "شما" else row.senderName,
                GroupTime.jalali(row.at).ifEmpty { null },
            ).joinToString(" · ")
            Text(
                text = whoWhen,
                color = TextMuted,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// The footer drawn below a media tab: an optional error message, a load-more button,
// and a loading indicator while more items arrive.

@Composable
private fun TabFooter(err: String?, hasMore: Boolean, loadingMore: Boolean, onMore: () -> Unit) {
    // An error from a failed page shows above the button while rows already loaded stay visible.
    // The button appears only while a cursor exists.
    Column(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp)) {
        if (err != null) {
            Text(err, color = DangerRose, fontSize = 11.sp, lineHeight = 19.sp); Spacer(Modifier.height(8.dp))
        }
        if (hasMore) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.07f))
                    .clickable(enabled = !loadingMore, onClick = onMore)
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                if (loadingMore) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Cyan400, strokeWidth = 2.dp)
                    Spacer(Modifier.width(9.dp))
                }
                Text(if (loadingMore) "در حال بارگذاری…" else "بیشتر", color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Thin accessors over the shared MutableState objects that only read or write .value. fetch writes
 * .value directly instead.
 */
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
    // The request runs in the given scope, so cancelling that scope stops it before any state is
    // written.
    scope.launch {
        val r = Api.chatMedia(token, conversationId, kind.api, before)
        if (r.ok) {
            // A missing items array and any entry that is not an object are skipped. A malformed
            // page therefore yields fewer or no rows rather than an error.
            val items = r.body?.optJSONArray("items")
            val parsed = buildList {
                if (items != null) for (i in 0 until items.length()) {
                    items.optJSONObject(i)?.let(::rowOf)?.let(::add)
                }
            }
            // A first page (before == null) replaces the list. A later page is appended and
            // deduplicated by key, keeping the first occurrence, so keys [a, b] plus [b, c] give
            // [a, b, c].
            val merged = if (before != null) (rows.value + parsed).distinctBy { it.key } else parsed
            rows.value = merged
            // A missing or null nextBefore ends paging, which hides the load-more button.
            nextBefore.value = r.body?.optIntOrNull("nextBefore")
            err.value = null
        } else {
            // On failure the rows and cursor are left unchanged, so the same cursor can be sent
            // again with another tap.
            err.value = r.error ?: "دریافت فهرست ناموفق بود."
        }
        // Both flags are cleared on either outcome, because this one function serves both the
        // first load and later pages.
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
    // Returns without a request when no cursor is stored. Otherwise the flag is set before fetch
    // runs, so the footer shows progress and blocks further taps at once.
    val before = getNextBefore(nextBefore) ?: return
    setLoadingMore(loadingMore, true)
    fetch(scope, token, conversationId, kind, rows, nextBefore, err, loading, loadingMore, before)
}

@Composable
private fun LazyGridItemScope.GroupMediaItem(
    images: List<String>,
    viewerAt: MutableState<Int>,
    rows: MutableState<List<ChatMediaRow>>,
    index: Int,
) {
    val row = getRows(rows)[index]
    MediaThumb(row) {
        // Finds the tapped url in the url-only list that GroupMediaTab built, whose positions
        // differ from row indices when some rows lack a url. indexOf returns the first match, so a
        // repeated url opens at its first position.
        val idx = row.url?.let { images.indexOf(it) } ?: -1
        if (idx >= 0) setViewerAt(viewerAt, idx)
    }
}

@Composable
private fun LazyGridItemScope.GroupMediaFooter(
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
    // Unlike the list footer, this callback is created anew on every composition, but it calls the
    // same loadMore.
    TabFooter(
        err = getErr(err),
        hasMore = getNextBefore(nextBefore) != null,
        loadingMore = getLoadingMore(loadingMore),
        onMore = { loadMore(nextBefore, loadingMore, scope, token, conversationId, kind, rows, err, loading) },
    )
}

// Voice wave bars; their opacity animates with the playing state.
@Composable
private fun VoiceWave(playing: Boolean) {
    // Fixed bar heights in dp give a static wave shape; only the opacity changes.
    val barHeights = listOf(5, 10, 15, 8, 17, 12, 6, 14, 9, 16, 6, 11)
    // در حال پخش (playing = true) شفافیت میله‌ها بالا می‌رود
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        barHeights.forEachIndexed { i, h ->
            val alpha by animateFloatAsState(
                targetValue = if (playing) 1f else 0.4f,
                animationSpec = tween(300 + i * 40),
                label = "wave"
            )
            Box(
                modifier = Modifier
                    .padding(end = 2.dp)
                    .width(2.5f.dp)
                    .height(h.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Cyan400.copy(alpha = alpha * 0.8f))
            )
        }
    }
}

@Composable
private fun GroupMediaDisposeEffect(rowsState: MutableState<List<ChatMediaRow>>) {
    // Keyed on Unit, so the cleanup runs only when this composable leaves the composition, not
    // when the rows change. It checks the rows held at that moment.
    DisposableEffect(Unit) {
        onDispose {
            // Stop playback when the playing voice belongs to this tab's rows
            val u = ChatVoicePlayer.playingUrl
            // Compares trimmed urls, matching the trimmed form passed to toggle, so only this
            // tab's voice message is stopped.
            if (u != null && rowsState.value.any { it.url?.trim() == u }) {
                ChatVoicePlayer.stopAndRemember()
            }
        }
    }
}

/** Downloads the row's file through [Api] and keeps it in Downloads; the notice tells how it went. */
private fun saveMediaRow(scope: CoroutineScope, context: Context, token: String, row: ChatMediaRow, notice: MutableState<String?>) {
    // A blank url returns silently, with no notice.
    val u = row.url?.trim().orEmpty()
    if (u.isEmpty()) return
    scope.launch {
        // The file name is the row's name or else the url's last path segment, so
        // ".../files/a.pdf" gives "a.pdf". A failed download or write gives a null uri and the
        // failure notice.
        val uri = Api.download(token, u)?.let { saveToDownloads(context, it, row.name ?: u.substringAfterLast('/')) }
        setNotice(notice, if (uri != null) "فایل در پوشهٔ دانلودها ذخیره شد." else "ذخیرهٔ فایل انجام نشد.")
    }
}

/** Writes [bytes] as [name] into Downloads (the app's own Downloads folder before Android 10); null on failure. */
private fun saveToDownloads(context: Context, bytes: ByteArray, name: String): Uri? = try {
    // From Android 10 (API 29) the file is inserted through MediaStore into the shared Downloads
    // collection. Its MIME type comes from the name's extension.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mimeOf(name, null))
        }
        // insert can return null, which becomes the result. The bytes are written only into a uri
        // that was actually created.
        context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?.also { uri -> context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
    } else {
        // Earlier versions write to app-specific external storage, or to internal storage when
        // that is unavailable. writeBytes overwrites an existing file of the same name.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        Uri.fromFile(File(dir, name).apply { writeBytes(bytes) })
    }
} catch (e: Exception) {
    // Any exception during insert or writing is logged and turned into a null result.
    Log.w(TAG, "ذخیرهٔ فایل شکست خورد: $name", e)
    null
}

@Composable
fun GroupMediaTab(
    token: String,
    conversationId: Int,
    kind: GroupMediaKind,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Every state is remembered keyed on conversationId and kind. Switching either one starts from
    // empty rows with loading = true instead of showing the previous tab's items.
    val rows = remember(conversationId, kind) { mutableStateOf<List<ChatMediaRow>>(emptyList()) }
    val nextBefore = remember(conversationId, kind) { mutableStateOf<Int?>(null) }
    val loading = remember(conversationId, kind) { mutableStateOf(true) }
    val loadingMore = remember(conversationId, kind) { mutableStateOf(false) }
    val err = remember(conversationId, kind) { mutableStateOf<String?>(null) }
    // -1 means the image viewer is closed; any other value is the url index to open it on.
    val viewerAt = remember(conversationId, kind) { mutableStateOf(-1) }
    val notice = remember(conversationId, kind) { mutableStateOf<String?>(null) }

    // Clears the notice again after a short delay.
    LaunchedEffect(notice.value) {
        // The effect is keyed on the notice text, so a new message restarts the 3.5-second timer.
        // Setting identical text again does not restart it.
        if (notice.value != null) {
            delay(3500)
            notice.value = null
        }
    }

    LaunchedEffect(conversationId, kind) {
        // Requests the first page with before = null. fetch launches into the remembered scope, so
        // this effect returns at once and the request does not depend on the effect staying
        // active.
        fetch(scope, token, conversationId, kind, rows, nextBefore, err, loading, loadingMore, null)
    }
    GroupMediaDisposeEffect(rows)

    // The outer Box lets the notice be aligned over whichever content branch is showing.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    // Order matters here: loading comes first, then an error with no rows, then the empty state
    // for each kind. An error with rows present falls through to the grid or list, where the
    // footer shows it.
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
            // Only rows with a url go into the viewer's list, which is rebuilt whenever the rows
            // list changes.
            val urls = remember(rows.value) { rows.value.mapNotNull { it.url } }
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(12.dp, 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Item keys come from row keys, which fetch deduplicates when it appends later
                // pages.
                items(rows.value.size, key = { rows.value[it].key }) { GroupMediaItem(urls, viewerAt, rows, it) }
                // The footer spans all three columns, so it sits on its own line under the grid.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    GroupMediaFooter(nextBefore, loadingMore, scope, token, conversationId, kind, rows, err, loading)
                }
            }
            // The viewer is drawn in the same branch, over the grid, and closes by resetting the
            // index to -1.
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
            // Files and Links share this list, and groupMediaTabItemRow picks FileRow or LinkRow
            // by kind.
            items(rows.value.size, key = { rows.value[it].key }) { groupMediaTabItemRow(kind, notice, context, rows, it, scope, token) }
            item { groupMediaTabMoreFooter(nextBefore, loadingMore, scope, token, conversationId, kind, rows, err, loading) }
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
