/*
 * Finds a property link in chat message text and returns either its decoded slug or the text with
 * the link removed. The slug drives ChatPropertyCard, which shows a cached card at once or loads
 * it from Repository, then stores it in PropertyLinkCache so other bubbles can reuse it. The
 * remaining composables draw a quick-reply chip row, the reply-preview bar above the input, and
 * the quoted block inside a replied bubble. Two formatters turn seconds into an m:ss duration and
 * an epoch-millisecond timestamp into a relative last-seen label, both passing their numbers
 * through fa.
 */
package ir.quanevik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import ir.quanevik.app.data.Repository
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.Navy800
import ir.quanevik.app.ui.theme.Navy950
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary

import java.net.URLDecoder
import java.util.Locale

/**
 * لینک /property/<slug> داخل متن را پیدا می‌کند و متن بدون لینک را می‌سازد.
 */
private val PROPERTY_LINK = Regex("""https?://\S*/property/([^\s/?#]+)""")

fun extractPropertySlug(text: String): String? {
  val m = PROPERTY_LINK.find(text) ?: return null
  val raw = m.groupValues.getOrNull(1) ?: return null
  return runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrNull()
}

/**
 * Removes every match, not just the first, and then trims the leftover spaces at both ends.
 */
fun textWithoutPropertyLink(text: String): String {
  return text.replace(PROPERTY_LINK, "").trim()
}

/**
 * کارت لینک ملک با پیش‌نمایش واقعی (عکس + عنوان + قیمت) + رفتن به جزئیات.
 * دادهٔ ملک از Repository واکشی می‌شود و با [PropertyLinkCache] بین حباب‌ها مشترک است.
 */
@Composable
fun ChatPropertyCard(slug: String, onClick: (String) -> Unit, modifier: Modifier = Modifier) {
  // The state is keyed by slug, so a new slug resets both values. Starting from the cache lets an
  // already fetched card render without a loading phase.
  var card by remember(slug) { mutableStateOf(PropertyLinkCache.get(slug)) }
  var failed by remember(slug) { mutableStateOf(false) }
  // Restarts whenever the slug changes. It skips the fetch on a cache hit. A null result only sets
  // failed, which switches the title to the unavailable message.
  LaunchedEffect(slug) {
    if (card != null) return@LaunchedEffect
    val d = Repository.property(slug)
    if (d != null) {
      PropertyLinkCache.put(slug, d.card)
      card = d.card
    } else {
      failed = true
    }
  }
  // Clicks are enabled only after a card has loaded. The callback receives the card's own slug,
  // not the slug parameter.
  Column(
    modifier
      .width(230.dp)
      .clip(RoundedCornerShape(14.dp))
      .background(Navy950.copy(alpha = .55f))
      .border(1.dp, Color.White.copy(alpha = .1f), RoundedCornerShape(14.dp))
      .clickable(enabled = card != null) { card?.let { onClick(it.slug) } },
  ) {
    // عکس کاور با نسبت ۱۶:۹
    Box(
      Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Navy800),
      contentAlignment = Alignment.Center,
    ) {
      // The placeholder icon covers loading, failure and a card without a cover image.
      val img = card?.coverImage
      if (img != null) {
        AsyncImage(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
      } else {
        Icon(AppIcons.Home, null, Modifier.size(22.dp), tint = TextMuted)
      }
      // A null card compares as not true, so the 360° badge stays hidden until the card has
      // loaded.
      if (card?.has360 == true) {
        Text(
          "تور ۳۶۰°",
          Modifier
            .align(Alignment.TopEnd)
            .padding(6.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(Cyan400.copy(alpha = .85f))
            .padding(horizontal = 6.dp, vertical = 3.dp),
          color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
        )
      }
    }
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top) {
      // The title falls back to the loading text and switches to the unavailable text only after
      // the fetch returns null.
      Text(
        card?.title ?: (if (failed) "این آگهی در دسترس نیست" else "در حال بارگذاری…"),
        color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 20.sp,
      )
      (card?.priceLines?.firstOrNull())?.let {
        // Only the first entry of priceLines is shown. With no card or an empty list, this spacer
        // and the price are skipped.
        Spacer(Modifier.height(6.dp))
        Text(it, color = Cyan400, fontSize = 12.sp, fontWeight = FontWeight.Bold)
      }
      card?.let {
        // The "view listing" hint appears only once the card exists, which matches when the card
        // becomes clickable.
        Spacer(Modifier.height(6.dp))
        Text("مشاهدهٔ آگهی", color = TextMuted, fontSize = 10.sp)
      }
    }
  }
}

/**
 * ردیف پاسخ‌های سریع (chip) با اسکرول افقی.
 */
@Composable
fun QuickReplyRow(items: List<String>, onPick: (String) -> Unit, modifier: Modifier = Modifier) {
  LazyRow(
    modifier.fillMaxWidth(),
    contentPadding = PaddingValues(horizontal = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(7.dp),
  ) {
    // Each string becomes one QuickReplyItem that receives the same onPick callback.
    items(items) { r -> QuickReplyItem(r, onPick) }
  }
}

/**
 * نوار پیش‌نمایش پیامی که به آن پاسخ داده می‌شود، با دکمهٔ لغو.
 */
@Composable
fun ReplyBar(text: String, mine: Boolean, onCancel: () -> Unit, modifier: Modifier = Modifier, title: String? = null) {
  // A non-null title replaces the default label, which otherwise depends on mine.
  Row(
    modifier
      .fillMaxWidth()
      .background(Navy950.copy(alpha = .9f))
      .padding(horizontal = 14.dp, vertical = 9.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(Modifier.width(3.dp).height(34.dp).clip(RoundedCornerShape(2.dp)).background(Cyan400))
    Spacer(Modifier.width(10.dp))
    Column(Modifier.weight(1f)) {
      Text(
        title ?: (if (mine) "پاسخ به پیام خودتان" else "پاسخ"),
        color = Cyan400, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.height(3.dp))
      Text(text, color = TextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // The "×" text works as the cancel button. Clipping before clickable keeps the press feedback
    // inside the rounded shape.
    Text(
      "×",
      Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onCancel).padding(horizontal = 10.dp),
      color = TextMuted, fontSize = 20.sp,
    )
  }
}

/**
 * بلوک «نقل‌قول» تو حباب برای پیام پاسخ‌شده: نوار‌عمودی + متن خلاصه.
 */
@Composable
fun QuotedBlock(text: String, mine: Boolean, modifier: Modifier = Modifier, senderLabel: String? = null, accent: Color? = null) {
  // رنگ برچسب فرستنده: accent اگر داده شده، وگرنه بر اساس mine.
  val accentColor = accent ?: if (mine) Color.White else Cyan400
  // The background is lighter for your own messages (alpha .18) than for others (.28).
  Row(
    modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(10.dp))
      .background(Color.Black.copy(alpha = if (mine) .18f else .28f))
      .padding(horizontal = 8.dp, vertical = 7.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The bar is taller (34dp instead of 26dp) when a sender label adds a line. For your own
    // messages it is always translucent white, ignoring accent.
    Box(
      Modifier.width(2.5.dp).height(if (senderLabel != null) 34.dp else 26.dp).clip(RoundedCornerShape(2.dp))
        .background(if (mine) Color.White.copy(alpha = .7f) else accentColor),
    )
    Spacer(Modifier.width(8.dp))
    Column(Modifier.weight(1f)) {
      if (senderLabel != null) {
        Text(senderLabel, color = accentColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
      }
      Text(
        text,
        color = if (mine) Color.White.copy(alpha = .85f) else TextSecondary,
        fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 18.sp,
      )
    }
  }
}

/** ثانیه → «۰:۴۵» (ارقام فارسی). */
fun formatDuration(seconds: Int): String {
  // Zero or negative input gives an empty string. Example: 125 → m=2, s=5 → "2:05" before fa.
  // Locale.ROOT keeps the formatting independent of the device locale.
  if (seconds <= 0) return ""
  val m = seconds / 60
  val s = seconds % 60
  return fa(String.format(Locale.ROOT, "%d:%02d", m, s))
}

/** «آنلاین» / «۵ دقیقه پیش» / «۲ ساعت پیش» … از epoch-ms؛ null اگر نامشخص. */
fun lastSeenLabel(epochMillis: Long?): String? {
  // Null or non-positive timestamps give null. So do future ones, because diff is negative.
  if (epochMillis == null || epochMillis <= 0) return null
  val diff = (System.currentTimeMillis() - epochMillis) / 1000
  if (diff < 0) return null
  // The whole-second difference is truncated by integer division at each step. For example, 119 s
  // gives "online", 7300 s gives 7300/3600 = 2 hours, and anything of a week (604800 s) or more
  // gives null.
  return when {
    diff < 120 -> "آنلاین"
    diff < 3600 -> "${fa((diff / 60).toInt())} دقیقه پیش"
    diff < 86_400 -> "${fa((diff / 3600).toInt())} ساعت پیش"
    diff < 604_800 -> "${fa((diff / 86_400).toInt())} روز پیش"
    else -> null
  }
}
