/*
 * Renders a home feed from a caller-supplied list of HomeSection values inside a pull-to-refresh
 * container. HomeScreen walks the list in a LazyColumn and sends each section, by its subtype, to
 * one private block composable, passing each block only the callbacks it needs. The screen holds
 * no state of its own: the section list and the refreshing flag both come from the caller. Taps
 * are reported upward: property and category taps pass a slug, the "see all" link passes the
 * section's kind, and the search, map and call-to-action buttons pass nothing. While refreshing is
 * true, a thin progress bar is drawn across the top of the list.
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.data.HomeSection
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.GlassCard
import ir.quanevik.app.ui.components.MediaThumbnail
import ir.quanevik.app.ui.components.RefreshableBox
import ir.quanevik.app.ui.components.SectionTitle
import ir.quanevik.app.ui.components.faGrouped
import ir.quanevik.app.ui.theme.BrandGradients
import ir.quanevik.app.ui.theme.Blue500
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.Navy800
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary

/**
 * خانه — رندر sections[] (hero / categories / properties / stats / cta)
 * بر اساس [ir.quanevik.app.data.HomeSection]؛ کشیدن برای تازه‌سازی با [RefreshableBox].
 */
@Composable
fun HomeScreen(
    sections: List<HomeSection>,
    onPropertyClick: (String) -> Unit,
    onSearchClick: () -> Unit,
    onCategoryClick: (String) -> Unit,
    onMapClick: () -> Unit = {},
    onSeeAll: (String) -> Unit = {},
    onCtaClick: () -> Unit = {},
    refreshing: Boolean = false,
    onRefresh: () -> Unit = {},
    contentPadding: PaddingValues,
) {
    // RefreshableBox wraps both the list and the progress bar. The bar's
    // align(Alignment.TopCenter) relies on this content lambda running in a Box scope.
    RefreshableBox(refreshing = refreshing, onRefresh = onRefresh) {
        // The caller's contentPadding is applied inside the scrolling area, so items can scroll
        // beneath surrounding bars while the first and last items still come to rest clear of
        // them. Sections are separated by a 26dp gap.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(26.dp),
        ) {
            // Section ids are the lazy keys, so they must be unique across the whole list, because
            // Compose rejects duplicate keys. The keys also keep each block's item state tied to
            // its section when a refresh reorders the list. Each of the five subtypes maps to
            // exactly one block.
            items(sections, key = { it.id }) { section ->
            when (section) {
                is HomeSection.Hero -> HeroBlock(section, onSearchClick, onMapClick)
                is HomeSection.Categories -> CategoriesBlock(section, onCategoryClick)
                is HomeSection.Properties -> PropertiesBlock(section, onPropertyClick, onSeeAll)
                is HomeSection.Stats -> StatsBlock(section)
                is HomeSection.Cta -> CtaBlock(section, onCtaClick)
            }
            }
        }
        // This indicator is composed after the LazyColumn, so it draws on top of the list.
        // statusBarsPadding keeps it below the status bar, and the transparent track leaves only
        // the moving cyan indicator visible.
        if (refreshing) {
            LinearProgressIndicator(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .height(2.dp),
                color = Cyan400,
                trackColor = Color.Transparent,
            )
        }
    }
}

/**
 * Draws the top banner: a fixed brand row, then the section's title and subtitle, then a search
 * field beside a map button. statusBarsPadding pushes this content below the system status bar
 * when the hero sits at the top edge of the screen.
 */
@Composable
private fun HeroBlock(s: HomeSection.Hero, onSearchClick: () -> Unit, onMapClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        // The brand mark and name are hardcoded here and do not come from the section data.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(BrandGradients.primary),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "۳۶۰",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(
                "پلاک 724",
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(22.dp))
        Text(
            s.title,
            color = TextPrimary,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 40.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(s.subtitle, color = TextSecondary, fontSize = 14.sp, lineHeight = 24.sp)
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the search pill all the width that the 10dp spacer and the 50dp map
            // button leave free. The pill is not a text input. It is one click target that calls
            // onSearchClick, and because padding comes after clickable, the padded area is
            // clickable too. clip comes before background and clickable, so both the fill and the
            // ripple follow the 18dp corners.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White.copy(alpha = 0.07f))
                    .border(1.dp, Blue500.copy(alpha = 0.25f), RoundedCornerShape(18.dp))
                    .clickable(onClick = onSearchClick)
                    .padding(horizontal = 16.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has a null contentDescription because the hint text beside it already
                // describes the action.
                Icon(
                    AppIcons.search,
                    null,
                    modifier = Modifier.size(17.dp),
                    tint = TextMuted,
                )
                Spacer(Modifier.width(9.dp))
                Text(
                    "جستجو در شهر، محله یا کد ملک…",
                    color = TextMuted,
                    fontSize = 14.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The map button has no text label, so its icon carries a content description for
            // accessibility. Here clip also precedes clickable, so the ripple stays inside the
            // rounded square.
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(BrandGradients.primary)
                    .clickable(onClick = onMapClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    AppIcons.map,
                    "نقشه",
                    modifier = Modifier.size(21.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Shows a horizontally scrolling row of category tiles under a section title. Tapping a tile
 * reports that category's slug to the caller.
 */
@Composable
private fun CategoriesBlock(s: HomeSection.Categories, onClick: (String) -> Unit) {
    Column {
        SectionTitle(s.title, modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp))
        Spacer(Modifier.height(14.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The slug is both the lazy key and the value passed on click, so slugs must be unique
            // within one Categories section.
            items(s.items, key = { it.slug }) { item ->
                // Categories carry no colour of their own, so every tile takes the brand blue.
                val color = Blue500
                // The fixed 86dp width keeps every tile the same size whatever the name length.
                // The name Text sets no maxLines, so a long name wraps below the icon instead of
                // widening the tile.
                Column(
                    modifier = Modifier
                        .width(86.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White.copy(alpha = 0.04f))
                        .clickable { onClick(item.slug) }
                        .padding(vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The tile behind the icon uses the same color at 13% alpha.
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .background(color.copy(alpha = 0.13f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon is looked up from the item's icon name through
                        // AppIcons.fromName, and it is tinted with the same colour as its backing
                        // tile.
                        Icon(
                            AppIcons.fromName(item.icon),
                            null,
                            modifier = Modifier.size(22.dp),
                            tint = color,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(item.name, color = TextPrimary, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Shows a horizontal carousel of property cards, with a "see all" link in the title row. Each card
 * shows a cover thumbnail with an optional label chip, a one-line title, a location line and the
 * first price line.
 */
@Composable
private fun PropertiesBlock(
    s: HomeSection.Properties,
    onClick: (String) -> Unit,
    onSeeAll: (String) -> Unit,
) {
    Column {
        SectionTitle(
            s.title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
        ) {
            // The link passes s.kind rather than the title, so the caller learns which kind of
            // list was asked for. Its clip precedes clickable, so the ripple keeps the 10dp
            // corners.
            Text(
                "همه",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onSeeAll(s.kind) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = Cyan400,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(14.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Property ids must be unique within the row. The id is the lazy key and the thumbnail
            // seed; the slug is passed on click.
            items(s.items, key = { it.id }) { item ->
                Column(
                    modifier = Modifier
                        .width(236.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Navy800)
                        .border(
                            1.dp,
                            Blue500.copy(alpha = 0.13f),
                            RoundedCornerShape(22.dp),
                        )
                        .clickable { onClick(item.slug) },
                ) {
                    // The hue comes from the id as (id * 47) % 360, evaluated left to right. For
                    // example, id 3 gives 141f and id 10 gives 470 % 360 = 110f, so nearby ids get
                    // well-separated hues. The thumbnail uses square corners because the card's
                    // own clip already rounds its outer edges.
                    MediaThumbnail(
                        imageUrl = item.coverImage,
                        hue = (item.id * 47 % 360).toFloat(),
                        seed = item.id,
                        shape = RoundedCornerShape(0.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp),
                        overlay = {
                            item.labelText?.let {
                                // The badge chip is composed only when the item has a label;
                                // otherwise the thumbnail has no overlay content.
                                Box(
                                    modifier = Modifier
                                        .padding(10.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Color.White.copy(alpha = 0.95f))
                                        .padding(horizontal = 10.dp, vertical = 4.dp),
                                ) {
                                    Text(
                                        it,
                                        color = Color(0xFF0B1630),
                                        fontSize = 9.5.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        },
                    )
                    Column(modifier = Modifier.padding(13.dp)) {
                        // The title is limited to one line with an ellipsis, so every card keeps
                        // the same text block height.
                        Text(
                            item.title,
                            color = TextPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(5.dp))
                        // Only the non-null parts are joined, using an Arabic comma. A city with a
                        // null district shows just the city. If both are null, the result is an
                        // empty string, and the line stays empty but still takes up its height.
                        Text(listOfNotNull(item.city, item.district).joinToString("، "), color = TextMuted, fontSize = 11.5.sp)
                        // Only the first entry of priceLines is shown. An empty list gives an
                        // empty string through orEmpty, leaving the price line blank instead of
                        // throwing.
                        Spacer(Modifier.height(9.dp))
                        // The first price line already carries its currency.
                        Text(
                            item.priceLines.firstOrNull().orEmpty(),
                            color = Cyan400,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out the stats section as a titled row of glass cards, each showing a formatted number above
 * its label.
 */
@Composable
private fun StatsBlock(s: HomeSection.Stats) {
    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
        SectionTitle(s.title, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // This loop is eager, not lazy. Every card gets weight(1f) and so an equal share of
            // the row width. More items make the cards narrower rather than scrollable, and an
            // empty list leaves only the title.
            s.items.forEach { item ->
                GlassCard(
                    modifier = Modifier.weight(1f),
                    radius = 20.dp,
                    padding = PaddingValues(horizontal = 8.dp, vertical = 18.dp),
                ) {
                    // The value is converted to Long before faGrouped formats it. fillMaxWidth
                    // combined with TextAlign.Center centres the number within its card.
                    Text(
                        faGrouped(item.value.toLong()),
                        modifier = Modifier.fillMaxWidth(),
                        color = Cyan400,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        item.label,
                        modifier = Modifier.fillMaxWidth(),
                        color = TextSecondary,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Draws the call-to-action card: a gradient panel with a title, a subtitle and one button that
 * calls onClick.
 */
@Composable
private fun CtaBlock(s: HomeSection.Cta, onClick: () -> Unit) {
    // The outer Box only provides the 20dp horizontal margin. Because this padding is applied
    // before the inner Column's clip and background, the gradient card is inset from the screen
    // edges.
    Box(
        modifier = Modifier.padding(horizontal = 20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(BrandGradients.primary)
                .padding(20.dp),
        ) {
            Text(
                s.title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                s.subtitle,
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 13.sp,
                lineHeight = 24.sp,
            )
            Spacer(Modifier.height(16.dp))
            // clip precedes clickable, so the ripple follows the 13dp corners. padding follows
            // clickable, so the whole pill, and not only its icon and text, responds to taps. The
            // label comes from s.buttonText.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color.White.copy(alpha = 0.22f))
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    AppIcons.plus,
                    null,
                    modifier = Modifier.size(15.dp),
                    tint = Color.White,
                )
                Spacer(Modifier.width(7.dp))
                Text(s.buttonText, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
