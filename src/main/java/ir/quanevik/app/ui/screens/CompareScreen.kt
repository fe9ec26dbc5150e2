/*
 * Builds a side-by-side comparison of the properties whose slugs are kept in AppPrefs.
 * CompareScreen holds the slug list as state, and a LaunchedEffect keyed on it loads each property
 * through Repository.property. Depending on the state it shows an empty message, a loading
 * skeleton, or a horizontally scrolling row of CompareColumn cards. Each card shows the cover,
 * title and prices, then CompareRow for text specs and CompareFlag for yes/no features. Removing
 * one property or clearing all first writes to AppPrefs and then reassigns the slugs, which
 * restarts the effect and reloads the list.
 */
package ir.quanevik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ir.quanevik.app.data.AppPrefs
import ir.quanevik.app.data.PropertyDetail
import ir.quanevik.app.data.Repository
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.PropertyCardSkeleton
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.navy900
import ir.quanevik.app.ui.theme.successGreen
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary

@Composable
fun CompareScreen(onBack: () -> Unit, onOpen: (String) -> Unit, contentPadding: PaddingValues) {
    val ctx = LocalContext.current
    // Read from prefs on first composition and again only in the remove and clear handlers; this
    // value is the key that drives every reload.
    var slugs by remember { mutableStateOf(AppPrefs.compareList(ctx)) }
    // Null means loading and shows the skeleton; an empty list means nothing is left to show.
    var items by remember { mutableStateOf<List<PropertyDetail>?>(null) }
    // A new slugs value cancels the running block and starts a fresh load, so an older load cannot
    // overwrite a newer list.
    LaunchedEffect(slugs) {
        if (slugs.isEmpty()) { items = emptyList(); return@LaunchedEffect }
        // Resetting to null shows the skeleton during a reload instead of the previous, stale
        // columns.
        items = null
        // Slugs whose lookup returns null are dropped, so the list can be shorter than slugs:
        // three stored slugs with one failed lookup give a count of two.
        items = slugs.mapNotNull { Repository.property(it) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { ScreenHeader("مقایسهٔ ملک‌ها", onBack) }
        }
        val list = items
        // Slugs are checked first. On the very first frame the effect has not run yet and items is
        // still null, so an empty compare list goes straight to the empty state instead of
        // flashing the skeleton. If every lookup fails, the else branch shows a count of zero and
        // no columns.
        when {
            slugs.isEmpty() -> Box(Modifier.fillMaxSize().padding(bottom = 60.dp), contentAlignment = Alignment.Center) {
                EmptyState("چیزی برای مقایسه نیست", "در صفحهٔ هر آگهی، دکمهٔ «افزودن به مقایسه» را بزنید تا اینجا کنار هم ببینیدشان.")
            }
            list == null -> Column(Modifier.padding(20.dp)) { PropertyCardSkeleton() }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(contentPadding)) {
                Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${fa(list.size)} ملک", color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    Text("پاک‌کردن همه", color = dangerRose, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { AppPrefs.clearCompare(ctx); slugs = emptyList() }
                            .padding(horizontal = 10.dp, vertical = 6.dp))
                }
                Spacer(Modifier.height(12.dp))
                // One column per property — scrolls horizontally if more than fit.
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Each removal calls toggleCompare for the shown slug and then reads the
                    // stored list back, instead of filtering locally. The UI therefore follows
                    // whatever prefs now hold, and the new key reloads every remaining property.
                    list.forEach { d ->
                        CompareColumn(d, onOpen = { onOpen(d.card.slug) }, onRemove = {
                            AppPrefs.toggleCompare(ctx, d.card.slug); slugs = AppPrefs.compareList(ctx)
                        })
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

@Composable
private fun CompareColumn(d: PropertyDetail, onOpen: () -> Unit, onRemove: () -> Unit) {
    // The fixed width keeps columns the same size so rows line up side by side, and the row
    // scrolls once they no longer fit.
    Column(Modifier.width(210.dp).clip(RoundedCornerShape(20.dp)).background(navy900.copy(alpha = 0.92f))) {
        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(navy800)) {
            // With no cover the 4:3 box keeps its navy800 placeholder. Because the image is the
            // only open target, such a card cannot be tapped to open.
            d.card.coverImage?.let { AsyncImage(it, null, Modifier.fillMaxSize().clickable { onOpen() }, contentScale = ContentScale.Crop) }
            // Declared after the image so the Box draws it on top, pinned to the top-end corner.
            Text("×", color = textPrimary, fontSize = 18.sp, textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(26.dp).clip(RoundedCornerShape(13.dp))
                    .background(navy900.copy(alpha = 0.8f)).clickable { onRemove() }.padding(horizontal = 8.dp))
        }
        Column(Modifier.padding(12.dp)) {
            Text(d.card.title, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(8.dp))
            d.card.priceLines.forEach { Text(it, color = cyan400, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(10.dp))
            // Key specs.
            CompareRow("متراژ", d.card.areaBuilt?.let { "${fa(it)} متر" })
            CompareRow("خواب", d.card.bedrooms?.let { fa(it) })
            CompareRow("سرویس", d.card.bathrooms?.let { fa(it) })
            CompareRow("پارکینگ", d.parkingSpaces?.let { fa(it) })
            CompareRow("سال ساخت", d.yearBuilt?.let { fa(it) })
            CompareRow("طبقه", d.floorNumber?.let { fa(it) })
            CompareRow("سند", d.documentType)
            CompareRow("محله", d.card.district)
            CompareFlag("آسانسور", d.hasElevator)
            CompareFlag("انباری", d.hasStorage)
            CompareFlag("بالکن", d.hasBalcony)
            CompareFlag("تور ۳۶۰", d.card.has360)
        }
    }
}

@Composable
private fun CompareRow(label: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The fixed label width aligns values across rows and across columns.
        Text(label, color = textMuted, fontSize = 11.sp, modifier = Modifier.width(70.dp))
        // A missing value shows a dash in the muted label colour, so it stands apart from real
        // values.
        Text(value ?: "—", color = if (value != null) textSecondary else textMuted, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun CompareFlag(label: String, value: Boolean?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textMuted, fontSize = 11.sp, modifier = Modifier.width(70.dp))
        // Only true shows the check. False and null both show a dash, so "no" and "unknown" look
        // the same.
        if (value == true) Icon(AppIcons.check, null, Modifier.size(13.dp), tint = successGreen)
        else Text("—", color = textMuted, fontSize = 11.sp)
    }
}
