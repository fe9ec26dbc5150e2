/*
 * Draws listing cards and an empty-state placeholder with Compose. PropertyCardView does all the
 * card drawing. PropertyCard and PropertyCardCompact only fix what a tap passes on, or the card's
 * size and shape. Each card stacks an image area, with a scrim and corner badges, over a body that
 * holds the title, the location, the info chips and at most two price lines. labelBrush turns the
 * listing's label key into the gradient for its badge. When a fixed height is passed, weighted
 * spacing pushes the price rows to the bottom so that cards in a row line up.
 */
package ir.quanevik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ir.quanevik.app.data.PropertyCard
import ir.quanevik.app.ui.theme.BrandGradients
import ir.quanevik.app.ui.theme.blue500
import ir.quanevik.app.ui.theme.blue600
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.labelBelowMarket
import ir.quanevik.app.ui.theme.labelNew
import ir.quanevik.app.ui.theme.labelUrgent
import ir.quanevik.app.ui.theme.navy700
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary

/**
 * Only the three listed keys get a gradient. Any other key, or null, returns null, and then no
 * label badge is drawn. The "new" gradient ends in blue500 rather than a faded copy of its own
 * colour.
 */
@Composable private fun labelBrush(label: String?): Brush? = when (label) {
    "below_market" -> Brush.linearGradient(listOf(labelBelowMarket, labelBelowMarket.copy(alpha = 0.75f)))
    "urgent" -> Brush.linearGradient(listOf(labelUrgent, labelUrgent.copy(alpha = 0.75f)))
    "new" -> Brush.linearGradient(listOf(labelNew, blue500))
    else -> null
}

// fixedHeight=null → ارتفاعِ طبیعی. مقدار → کارت با ارتفاعِ یکنواخت:
// تصویرِ ثابت + بدنهٔ flex که پر می‌کند (Spacer وزن‌دار + عنوان با minLines ثابت).
@Composable
fun PropertyCardView(
    p: PropertyCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    imageRatio: Float = 4f / 3f,
    fixedHeight: Dp? = null,
) {
    // The same shape is used for both the clip and the border, so the border follows the clipped
    // corners.
    val shape = RoundedCornerShape(22.dp)
    // The height comes first so the weighted children have a bounded height to share. The clip
    // comes before the background and clickable, so the gradient and the ripple stay inside the
    // rounded corners.
    Column(
        modifier = modifier
            .then(if (fixedHeight != null) Modifier.height(fixedHeight) else Modifier)
            .clip(shape)
            .background(BrandGradients.glassCard)
            .border(1.dp, blue500.copy(alpha = 0.18f), shape)
            .clickable(onClick = onClick),
    ) {
        // تصویر
        Box(Modifier.fillMaxWidth().aspectRatio(imageRatio)) {
            // Without a cover image, a navy gradient fills the same aspect-ratio box, so the
            // card's height does not change.
            if (p.coverImage != null) {
                AsyncImage(p.coverImage, p.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(navy700, navy800))))
            }
            // Box draws its children in order, so the scrim sits above the image or fallback and
            // below the badge row.
            Box(Modifier.fillMaxSize().background(BrandGradients.imageScrim))
            Row(Modifier.align(Alignment.TopEnd).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The 360 badge comes first in the row.
                if (p.has360) Badge("تور ۳۶۰°", Brush.linearGradient(listOf(cyan400, blue600)))
                // The label badge needs both a known label key and a non-null labelText. If either
                // is missing, no badge is drawn.
                labelBrush(p.label)?.let { b -> p.labelText?.let { Badge(it, b) } }
            }
        }
        // بدنه
        Column(Modifier.then(if (fixedHeight != null) Modifier.weight(1f) else Modifier).padding(14.dp)) {
            // Setting minLines and maxLines both to 2 reserves two lines even for a one-line
            // title, so the bodies of different cards start their location rows at the same
            // height.
            Text(p.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp,
                 maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            // This joins only the parts that are present: a city alone shows just the city. When
            // both are null the joined text is blank, and a dash is shown instead.
            Text(listOfNotNull(p.city, p.district).joinToString("، ").ifBlank { "—" },
                 color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip appears only when its value is non-null, so this row can end up empty.
                p.areaBuilt?.let { InfoChip("${fa(it)} متر") }
                p.bedrooms?.let { InfoChip("${fa(it)} خواب") }
                p.bathrooms?.let { InfoChip("${fa(it)} حمام") }
            }
            // فضای خالی وزن‌دار تا ردیفِ قیمت در پایین و همتراز بنشیند.
            Spacer(if (fixedHeight != null) Modifier.weight(1f) else Modifier.height(12.dp))
            HorizontalDivider(color = Color.White.copy(alpha = 0.07f))
            Spacer(Modifier.height(10.dp))
            // At most two price lines are drawn. When the list has more than one entry, each line
            // drops from 16sp to 13sp; for example, three entries give two lines at 13sp.
            // Contact-style prices are tinted cyan instead of the primary text colour.
            p.priceLines.take(2).forEach { line ->
                Text(line, color = if (p.priceIsContact) cyan400 else textPrimary,
                     fontSize = if (p.priceLines.size > 1) 13.sp else 16.sp,
                     fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** A listing card whose tap hands on the listing's slug. */
@Composable
fun PropertyCard(p: PropertyCard, onClick: (String) -> Unit, modifier: Modifier = Modifier) {
    PropertyCardView(p, { onClick(p.slug) }, modifier)
}

// کارتِ یکنواخت.
@Composable
fun PropertyCardCompact(p: PropertyCard, onClick: () -> Unit, width: Dp = 260.dp) {
    // A 260dp default width, a wider 16:10 image and a 356dp fixed height give every compact card
    // the same size and switch on the weighted body layout.
    PropertyCardView(p, onClick, modifier = Modifier.width(width),
                     imageRatio = 16f / 10f, fixedHeight = 356.dp)
}

/**
 * A centred placeholder: a rounded tile holding the icon, or a cyan "۳۶۰" text when no icon is
 * given, followed by the title and the message.
 */
@Composable
fun EmptyState(title: String, message: String, icon: ImageVector? = null, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.clip(RoundedCornerShape(24.dp)).background(Color.White.copy(alpha = 0.05f)).padding(horizontal = 22.dp, vertical = 18.dp)) {
            // The icon has a null content description, so accessibility services skip it and the
            // title text carries the meaning.
            if (icon != null) Icon(icon, null, tint = cyan400, modifier = Modifier.size(28.dp))
            else Text("۳۶۰", color = cyan400, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(14.dp))
        Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(message, color = textSecondary, fontSize = 13.sp, lineHeight = 22.sp)
    }
}
