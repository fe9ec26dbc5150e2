/*
 * Builds the Chats tab: the user's conversations loaded from the server, and a message search that
 * takes their place while the query has at least two characters after trimming. ChatsScreen owns
 * the Compose state holders and passes them to loadConversations and searchMessages, which fill
 * them from Api responses and put any failure into the shared error holder. A single when-chain in
 * ChatsScreen then picks what to draw, and it checks the search states before the list states.
 * Avatar, ConversationRow and listStamp draw the parts of each row.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.ChatMapper
import ir.quanevik.app.data.Conversation
import ir.quanevik.app.data.chatPreviewOf
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.data.str
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.RefreshableBox
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.components.jalaliDayMonth
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.onBrand
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar

/** Time of a conversation's last message: the hour today, the Jalali day and month before. */
fun listStamp(stamp: String?): String {
    // When GroupTime.epochOf gives null, the caller gets an empty string and the row shows no
    // time.
    val ms = GroupTime.epochOf(stamp) ?: return ""
    val day = Calendar.getInstance().apply { timeInMillis = ms }
    val today = Calendar.getInstance()
    // Both year and day of year must match, because DAY_OF_YEAR alone would also match the same
    // date a year earlier. Both calendars use the device's default time zone.
    return if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
        // Zero-padded 24-hour time: 9:05 in the evening becomes 21:05 before it goes to fa.
        fa("%02d:%02d".format(day.get(Calendar.HOUR_OF_DAY), day.get(Calendar.MINUTE)))
    } else jalaliDayMonth(ms)
}

/** A round picture, or the name's first letter when there is none. */
@Composable
fun Avatar(avatar: String?, name: String?, size: Dp) {
    // The letter is drawn first and the image over it. The letter therefore shows until the image
    // draws, and clip keeps both inside the circle.
    Box(Modifier.size(size).clip(CircleShape).background(navy800), contentAlignment = Alignment.Center) {
        // The letter is 40% of the circle, so a 48dp avatar gets a 19.2sp letter. A null or blank
        // name gives an empty letter because of the trim and orEmpty.
        Text(name?.trim()?.take(1).orEmpty(), color = cyan400, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold)
        if (avatar != null) AsyncImage(avatar, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/**
 * On a failed call or a missing items array, items keeps its previous value and only error
 * changes, to the server's message or a fixed fallback. The screen therefore still shows an older
 * list if it had one.
 */
internal suspend fun loadConversations(token: String, items: MutableState<List<Conversation>?>, error: MutableState<String?>) {
    val r = Api.conversations(token)
    val arr = r.body?.optJSONArray("items")
    if (r.ok && arr != null) {
        // Rows keep the order the server sends; no sorting happens here.
        items.value = (0 until arr.length()).map { ChatMapper.conversation(arr.getJSONObject(it)) }
        error.value = null
    } else error.value = r.error ?: "فهرست گفتگوها بارگذاری نشد."
}

/** Messages holding [query] across the user's conversations, grouped by conversation. */
internal suspend fun searchMessages(token: String, query: String, hits: MutableState<List<ChatSearchGroup>?>, error: MutableState<String?>) {
    // The caller has already trimmed query, so it has at least two characters.
    val r = Api.searchChats(token, query)
    val arr = r.body?.optJSONArray("groups")
    if (r.ok && arr != null) {
        hits.value = (0 until arr.length()).map { i ->
            val g = arr.getJSONObject(i)
            // msgs may be null. The length fallback of 0 then makes the range empty, so the !!
            // inside the map only runs when msgs exists.
            val msgs = g.optJSONArray("messages")
            ChatSearchGroup(
                g.optInt("conversationId"), g.optIntOrNull("peerId"), g.optStr("peerName"), g.optStr("peerAvatar"), g.optStr("peerRole"),
                g.optStr("lastMessageAt"), g.optInt("count"),
                (0 until (msgs?.length() ?: 0)).map { j ->
                    msgs!!.getJSONObject(j).let { ChatSearchHit(it.optInt("id"), it.str("kind", "text"), it.optBoolean("mine"), it.str("text"), it.optStr("at")) }
                },
            )
        }
        // Only a successful search clears error, and this is the same holder the conversation list
        // uses.
        error.value = null
    } else error.value = r.error ?: "جستجو انجام نشد."
}

/**
 * The Chats tab: the user's conversations, newest first; a tap opens one. Typing in the search
 * field shows the messages that match instead, by conversation; a hit opens its thread at it.
 */
@Composable
fun ChatsScreen(token: String, onOpen: (Conversation) -> Unit, contentPadding: PaddingValues, onOpenHit: (ChatSearchGroup, Int) -> Unit) {
    // Used only for pull-to-refresh, so the reload runs outside composition and is cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    // null means not loaded yet, which the when-chain treats differently from an empty list.
    val items = remember { mutableStateOf<List<Conversation>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // null means the current query has no result yet: it may be short, waiting, loading or failed.
    val hits = remember { mutableStateOf<List<ChatSearchGroup>?>(null) }
    // Keyed on token, so a new token reloads the list.
    LaunchedEffect(token) { loadConversations(token, items, error) }
    // Each change to query cancels the running effect, including its pending delay. Only text left
    // unchanged for 350ms is searched.
    LaunchedEffect(query) {
        // Cleared first so hits from an earlier query never show. A query that drops below two
        // characters also clears them, which brings the conversation list back.
        hits.value = null
        // A query such as " a " trims to one character and stops here.
        if (query.trim().length < 2) return@LaunchedEffect
        delay(350)
        searchMessages(token, query.trim(), hits, error)
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("گفتگوها")
        Box(Modifier.padding(horizontal = 16.dp)) { FormTextField(null, query, { query = it }, "جستجو در پیام‌ها") }
        val list = items.value
        val found = hits.value
        when {
            // The search branches come first, so while a query of two or more characters is
            // active, the list branches below are never reached.
            query.trim().length >= 2 && found == null && error.value != null -> EmptyState("جستجو نشد", error.value!!, AppIcons.alert)
            query.trim().length >= 2 && found == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = cyan400) }
            // found is non-null only after searchMessages succeeds for the current query.
            found != null && found.isEmpty() -> EmptyState("پیامی پیدا نشد", "واژهٔ دیگری را جستجو کنید.", AppIcons.search)
            // Each group adds a header item keyed by conversation id, then one item per hit keyed
            // by message id. The c and m prefixes keep the two kinds of key from clashing, because
            // duplicate keys in a LazyColumn throw.
            found != null -> LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
                found.forEach { g ->
                    item(key = "c${g.conversationId}") {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Avatar(g.peerAvatar, g.peerName, 32.dp)
                            Text(g.peerName ?: "گفتگو", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            Text("${fa(g.count)} پیام", color = textMuted, fontSize = 11.sp)
                        }
                    }
                    // The 58dp start padding equals the header's 16dp padding plus its 32dp avatar
                    // plus the 10dp gap. The hit text therefore starts under the peer name.
                    items(g.messages, key = { "m${it.id}" }) { hit ->
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = ChatGlobalSearchHitAction(onOpenHit, g, hit))
                                .padding(start = 58.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Own messages get a prefix, and the text is cut to two lines with an
                            // ellipsis.
                            Text(
                                (if (hit.mine) "شما: " else "") + hit.text, color = textSecondary, fontSize = 12.sp, maxLines = 2,
                                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                            )
                            Text(listStamp(hit.at), color = textMuted, fontSize = 11.sp)
                        }
                    }
                }
            }
            // These list branches run only when no search is active, since a short query always
            // leaves hits null.
            list == null && error.value != null -> EmptyState("بارگذاری نشد", error.value!!, AppIcons.alert)
            list == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = cyan400) }
            list.isEmpty() -> EmptyState("هنوز گفتگویی ندارید", "از صفحهٔ هر آگهی می‌توانید با مشاور گفتگو کنید.", AppIcons.Chat)
            else -> RefreshableBox(refreshing, {
                refreshing = true
                scope.launch { loadConversations(token, items, error); refreshing = false }
            }) {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding) {
                    // Keyed by conversation id, so rows keep their state when a refresh reorders
                    // the list.
                    items(list, key = { it.id }) { c -> ConversationRow(c) { onOpen(c) } }
                }
            }
        }
    }
}

/**
 * One conversation row: the avatar, a line with the name and time, then a line with the
 * last-message preview and an unread badge.
 */
@Composable
private fun ConversationRow(c: Conversation, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(c.peerAvatar, c.peerName, 48.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    c.peerName ?: "کاربر", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                Text(ChatThreadListStamp(c.lastMessageAt), color = textMuted, fontSize = 11.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When there is no last message kind, the peer's agency name is shown instead, or
                // an empty string if that is null too.
                val preview = c.lastMessageKind?.let { chatPreviewOf(it, c.lastMessage.orEmpty()) } ?: c.peerAgencyName.orEmpty()
                Text(
                    preview, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The badge appears only for a positive unread count.
                if (c.unread > 0) {
                    Text(
                        fa(c.unread), color = onBrand, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(cyan400).padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}
