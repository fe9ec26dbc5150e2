/*
 * Shows the signed-in user's shared listings and lets them accept or decline pending invitations.
 * A LaunchedEffect keyed on the token and a reload counter fetches the list from Api and parses
 * its items into Collab values. respond sends an answer and, on success, increments that counter
 * so the same effect fetches again. The loading, error and busyId states drive the LazyColumn: a
 * spinner while fetching, an error line, an empty-state note, then one row per entry whose
 * trailing part depends on its status.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr
import ir.quanevik.app.data.str
import ir.quanevik.app.ui.theme.Glass
import ir.quanevik.app.ui.theme.GlassBorder
import ir.quanevik.app.ui.theme.IndigoPrimary
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.heroAmber
import ir.quanevik.app.ui.theme.heroEmerald
import ir.quanevik.app.ui.theme.heroSky
import kotlinx.coroutines.launch

/** فهرست فایل‌های مشترک کاربر و پاسخ به دعوت‌های مشارکت. */
@Composable
fun CollaborationsScreen(
    token: String?,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenListing: (String) -> Unit,
) {
    // busyId holds the id of the entry whose answer is in flight, or null; while it is set,
    // respond ignores taps on every row. reload is only a counter whose change restarts the fetch
    // effect.
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var collabs by remember { mutableStateOf<List<Collab>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busyId by remember { mutableStateOf<Int?>(null) }
    var reload by remember { mutableIntStateOf(0) }

    // Reruns whenever token changes or reload is bumped, and a new run cancels one still in
    // progress. Without a token it stops with a sign-in message and leaves collabs as they were.
    LaunchedEffect(token, reload) {
        if (token == null) {
            loading = false
            error = "برای دیدن فایل‌های مشترک باید وارد شوی."
            return@LaunchedEffect
        }
        // On a refetch the previous collabs stay listed under the spinner until the new list
        // replaces them.
        loading = true
        val r = Api.myCollaborations(token)
        if (r.ok) {
            val arr = r.body?.optJSONArray("items")
            // A missing items array gives an empty list, and entries that are not JSON objects are
            // dropped by mapNotNull. Absent fields take defaults: id 0, canEdit false,
            // sharePercent 50 and status pending.
            collabs = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    Collab(
                        id = it.optInt("id"),
                        title = str(it, "title", "بدون عنوان"),
                        slug = optStr(it, "slug"),
                        ownerName = optStr(it, "ownerName"),
                        sharePercent = it.optInt("sharePercent", 50),
                        canEdit = it.optBoolean("canEdit"),
                        status = str(it, "status", "pending"),
                    )
                }
            }
            // Cleared only on a successful load, so an earlier fetch or answer error disappears
            // once the list reads again.
            error = null
        } else {
            // A failed fetch keeps whatever collabs were already loaded, so the error line shows
            // above the old rows.
            error = r.error ?: "خطا در خواندن فهرست."
        }
        loading = false
    }

    fun respond(id: Int, accept: Boolean) {
        if (token == null || busyId != null) return
        // Set before the coroutine starts so the tapped row shows its spinners at once.
        busyId = id
        scope.launch {
            val r = Api.respondCollaboration(token, id, accept)
            busyId = null
            // A successful answer bumps reload, which refetches the whole list to pick up the new
            // status; a failure only shows the error and leaves the row as it was.
            if (r.ok) reload++ else error = r.error
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ScreenHeader("فایل‌های مشترک", onBack) }

        // The spinner is its own item, so it appears above any rows already loaded rather than
        // replacing them.
        if (loading) item { Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = IndigoPrimary, modifier = Modifier.size(28.dp)) } }

        error?.let { item { Text(it, color = dangerRose, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 22.dp)) } }

        // The empty-state note needs all three conditions, so it never shows during a load or
        // beside an error.
        if (!loading && error == null && collabs.isEmpty()) {
            item { Text("هنوز فایل مشترکی نداری. صاحبان فایل می‌توانند تو را از صفحهٔ «مشارکت» دعوت کنند.", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 22.dp), lineHeight = 22.sp) }
        }

        // Keys are the entry ids, so ids must be unique within the list; Compose rejects duplicate
        // keys in a lazy list.
        items(items = collabs, key = { it.id }) { c ->
            Row(
                modifier = Modifier
                    .padding(horizontal = 18.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Glass)
                    .border(1.dp, GlassBorder, RoundedCornerShape(18.dp))
                    .clickable(c.status == "accepted" && c.slug != null) { c.slug?.let(onOpenListing) }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(TypeEmoji(c.status, "house").emoji, fontSize = 22.sp)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(c.title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2)
                    c.ownerName?.let { Text(it, color = TextMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                    Row(modifier = Modifier.padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Share colour bands: 65 and above is sky, 35 and below amber, anything
                        // between emerald; for example 70 gives sky, 50 emerald and 30 amber.
                        val pc = when { c.sharePercent >= 65 -> heroSky; c.sharePercent <= 35 -> heroAmber; else -> heroEmerald }
                        Box(modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(pc.copy(alpha = 0.13f)).padding(horizontal = 7.dp, vertical = 3.dp)) {
                            Text("سهم شما: ${c.sharePercent}٪", color = pc, fontSize = 10.sp, fontWeight = FontWeight.Black)
                        }
                        Spacer(Modifier.width(7.dp))
                        Box(modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(Glass).padding(horizontal = 7.dp, vertical = 3.dp)) {
                            Text(if (c.canEdit) "ویرایش‌پذیر" else "فقط‌خواندنی", color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Pending rows offer decline and accept, and both buttons of the row whose id
                // equals busyId show spinners. Declined rows show a fixed label, and every other
                // status falls to the open label.
                when (c.status) {
                    "pending" -> Row {
                        CollabMiniBtn("رد", dangerRose, false, busyId == c.id) { respond(c.id, false) }
                        Spacer(Modifier.width(6.dp))
                        CollabMiniBtn("پذیرش", heroEmerald, true, busyId == c.id) { respond(c.id, true) }
                    }
                    "declined" -> Text("رد شده", color = dangerRose, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    else -> Text("›  باز کردن", color = IndigoPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Extra room after the last row so it can be scrolled well past the end of the list.
        item { Spacer(Modifier.height(90.dp)) }
    }
}

/** The emoji of a property type key; a key it does not know takes [fallback]'s. */
private class TypeEmoji(private val key: String, private val fallback: String) {
    /**
     * Lookup goes key, then fallback, then a literal house: key villa gives 🏡, an unknown key with
     * fallback house gives 🏠, and if the fallback is also unknown the literal 🏠 is returned.
     */
    val emoji: String get() = HOME_EMOJI[key] ?: HOME_EMOJI[fallback] ?: "🏠"
}

/**
 * Keys are the only values TypeEmoji can match; anything else ends in its fallback chain.
 */
private val HOME_EMOJI = mapOf(
    "house" to "🏠", "apartment" to "🏢", "villa" to "🏡", "office" to "🏬", "land" to "🌳", "shop" to "🏪",
)

/** A small answer button; [filled] paints it in [color], [busy] shows a spinner and ignores taps. */
@Composable
private fun CollabMiniBtn(label: String, color: Color, filled: Boolean, busy: Boolean, onClick: () -> Unit) {
    // Taps are disabled while busy, so the same button cannot start a second answer; respond
    // separately refuses any answer while busyId is set.
    Box(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (filled) color else Color.Transparent)
            .border(1.dp, color, RoundedCornerShape(10.dp))
            .clickable(enabled = !busy, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner takes the same colour as the label would, white on a filled button and the
        // border colour on an outlined one, so it stays visible on either background.
        if (busy) CircularProgressIndicator(Modifier.size(14.dp), color = if (filled) Color.White else color, strokeWidth = 2.dp)
        else Text(label, color = if (filled) Color.White else color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
