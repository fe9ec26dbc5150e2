/*
 * Shows a signed-in user's saved listings, fetched from the server, and lets them keep a private
 * note on each one on the device. FavoritesScreen fetches the list once for each token. It turns
 * every entry's nested "property" object into a card, then shows an error, a spinner, an empty
 * message or the list, checked in that order. FavoriteNote reads the note for a listing's slug
 * from AppPrefs. It keeps edits in local state and writes them back only on save or delete.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.AppPrefs
import ir.quanevik.app.data.PropertyCard
import ir.quanevik.app.data.Repository
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.PropertyCard
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextSecondary

/** علاقه‌مندی‌ها — نیاز به ورود دارد. */
@Composable
fun FavoritesScreen(token: String?, onBack: (() -> Unit)?, onPropertyClick: (String) -> Unit, contentPadding: PaddingValues) {
    // With no token the screen shows a sign-in prompt and returns before any state or fetch is set
    // up, so nothing is requested.
    if (token == null) {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader("علاقه‌مندی‌ها", onBack)
            Box(Modifier.fillMaxSize().padding(bottom = 90.dp), Alignment.Center) { EmptyState("برای دیدن علاقه‌مندی‌ها وارد شوید", "آگهی‌هایی که ذخیره می‌کنید اینجا جمع می‌شوند.") }
        }; return
    }
    // A null items value means still loading, while an empty list means loaded with nothing saved.
    // Errors are kept separately.
    var items by remember { mutableStateOf<List<PropertyCard>?>(null) }; var error by remember { mutableStateOf<String?>(null) }
    // Keyed on token, so the list is fetched again whenever the token changes; an earlier error is cleared first.
    LaunchedEffect(token) { error = null; Api.favorites(token).let {
        // A missing "items" array gives an empty list. Entries without a "property" object are
        // dropped, so three entries with one lacking it give two cards. A blank coverImageUrl
        // becomes a null cover. On failure only error is set and items keeps its earlier value.
        if (it.ok) items = it.body?.optJSONArray("items")?.let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.optJSONObject("property")?.let { p -> Repository.card(p).copy(coverImage = p.optString("coverImageUrl").ifBlank { null }) } }
        } ?: emptyList() else error = it.error
    } }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("علاقه‌مندی‌ها", onBack)
        // Error is checked before items, so a failed refetch shows the message even when cards
        // from an earlier token are still held. In the list, each card is keyed by id and followed
        // by its note.
        when { error != null -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text(error!!, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(32.dp)) }
            items == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(Modifier.size(30.dp), color = Cyan400, strokeWidth = 2.5.dp) }
            items!!.isEmpty() -> Box(Modifier.fillMaxSize().padding(bottom = 90.dp), Alignment.Center) { EmptyState("هنوز آگهی‌ای ذخیره نکرده‌اید", "روی قلبِ هر آگهی بزنید تا اینجا بماند.") }
            else -> LazyColumn(Modifier.fillMaxWidth(), contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(14.dp)) { items(items!!, key = { it.id }) { Column(Modifier.padding(horizontal = 16.dp)) { PropertyCard(it, onPropertyClick); FavoriteNote(it.slug) } } } }
    }
}

/** یادداشتِ شخصیِ کاربر روی یک آگهی، ذخیره در تنظیماتِ دستگاه. بدونِ یادداشت → «افزودن یادداشت»؛ با یادداشت → متن؛ لمسِ متن ویرایش را باز می‌کند. */
@Composable internal fun FavoriteNote(slug: String) {
    val ctx = LocalContext.current
    // State is keyed on slug, so a row showing a different listing reloads its note instead of
    // keeping the old text. No stored note becomes an empty string.
    var note by remember(slug) { mutableStateOf(AppPrefs.noteFor(ctx, slug) ?: "") }
    var editing by remember(slug) { mutableStateOf(false) }
    // A whitespace-only note counts as blank, so only the add-note link appears.
    if (!editing && note.isBlank()) { Text("افزودن یادداشت", color = TextMuted, fontSize = 11.sp,
        modifier = Modifier.padding(top = 6.dp, start = 4.dp).clickable { editing = true }); return }
    if (editing) {
        Column(Modifier.padding(top = 8.dp)) {
            // Typing changes only local state; nothing is stored until save is tapped.
            FormTextField(null, note, { note = it }, "یادداشت شما درباره\u0654 این ملک…", singleLine = false, minHeight = 70)
            Row(Modifier.padding(top = 6.dp)) {
                // The stored text is trimmed, but the text on screen stays untrimmed until the
                // note is next read from prefs.
                Text("ذخیره", color = Cyan400, fontSize = 12.sp, modifier = Modifier.clickable { AppPrefs.setNote(ctx, slug, note.trim()); editing = false }.padding(horizontal = 10.dp, vertical = 4.dp))
                // Clearing the local note as well makes the row fall back to the add-note link.
                Text("حذف یادداشت", color = DangerRose, fontSize = 12.sp, modifier = Modifier.clickable { AppPrefs.setNote(ctx, slug, null); note = ""; editing = false }.padding(horizontal = 10.dp, vertical = 4.dp))
            }
        }
    } else { Text(note, color = TextSecondary, fontSize = 11.sp, lineHeight = 19.sp,
        modifier = Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(0.05f)).clickable { editing = true }.padding(10.dp)) }
}
