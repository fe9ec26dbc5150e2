/*
 * Draws a rounded bottom navigation bar from a list of NavItem entries, highlighting the one whose
 * route equals current and reporting taps to onSelect with that item's route. When both a center
 * icon and a center click handler are given, the items are split into two equal-width halves
 * around an empty gap, and a circular action button is drawn top-aligned in the same box. Each
 * cell animates its padding and label on selection and shows a dot for its count in the badges
 * map, which is keyed by route. A separate scrim composable draws a vertical gradient strip.
 */
package ir.quanevik.app.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.BrandGradients
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.Navy900
import ir.quanevik.app.ui.theme.Navy950
import ir.quanevik.app.ui.theme.TextMuted

/**
 * FAB_SIZE is the diameter of the inner gradient disc, FAB_LIFT is extra top padding added only
 * when the center action is shown, and FAB_RESERVE is the width of the gap left between the two
 * item halves.
 */
private val FAB_SIZE = 58.dp
private val FAB_LIFT = 22.dp
private val FAB_RESERVE = 80.dp

@Composable
fun BottomNav(
    items: List<NavItem>,
    current: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    centerIcon: ImageVector? = null,
    centerLabel: String = "ثبت آگهی",
    onCenterClick: (() -> Unit)? = null,
    badges: Map<String, Int> = emptyMap()
) {
    // The center action needs both a handler and an icon; if either is missing, the bar falls back
    // to one evenly spaced row with no gap and no button.
    val hasCenter = onCenterClick != null && centerIcon != null
    Box(
        modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp)
            .padding(top = if (hasCenter) FAB_LIFT else 0.dp, bottom = 12.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Navy900.copy(alpha = 0.97f))
                .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(28.dp))
                .padding(horizontal = 6.dp, vertical = 9.dp),
            horizontalArrangement = if (hasCenter) Arrangement.Start else Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (hasCenter) {
                // Items are split in two halves around the space reserved for the center action.
                val split = (items.size + 1) / 2
                // Both halves have weight 1f, so they always share the leftover width equally
                // whatever their item counts, which keeps the reserved gap centered.
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    items.take(split).forEach {
                        // A route missing from badges maps to 0, which draws no dot. Each cell's
                        // click passes that cell's own route.
                        NavCell(it, it.route == current, badges[it.route] ?: 0) { onSelect(it.route) }
                    }
                }
                Spacer(Modifier.width(FAB_RESERVE))
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    items.drop(split).forEach {
                        NavCell(it, it.route == current, badges[it.route] ?: 0) { onSelect(it.route) }
                    }
                }
            } else {
                items.forEach { NavCell(it, it.route == current, badges[it.route] ?: 0) { onSelect(it.route) } }
            }
        }
        // Repeating the null checks lets the icon and handler be passed as non-null values.
        if (hasCenter && centerIcon != null && onCenterClick != null) {
            // The bar is bottom-aligned and this button is top-aligned in the same box. The box is
            // as tall as its taller child, so the button sticks up above the bar by the difference
            // in height.
            CenterAction(
                icon = centerIcon,
                label = centerLabel,
                onClick = onCenterClick,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}

@Composable
private fun CenterAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Passing null as the indication turns off the pressed ripple. The interaction source is
    // remembered, so it is kept across recompositions.
    val interaction = remember { MutableInteractionSource() }
    // The outer circle is 10dp larger than the disc, which leaves a 5dp Navy950 ring on each side.
    // The whole outer circle takes the click.
    Box(
        modifier
            .size(FAB_SIZE + 10.dp)
            .clip(CircleShape)
            .background(Navy950)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .size(FAB_SIZE)
                .clip(CircleShape)
                .background(brush = BrandGradients.primary),
            contentAlignment = Alignment.Center
        ) {
            // The label serves as the icon's content description; it is not shown as visible text.
            Icon(icon, label, tint = Color.White, modifier = Modifier.size(26.dp))
        }
    }
}

@Composable
private fun NavCell(item: NavItem, selected: Boolean, badge: Int, onClick: () -> Unit) {
    // Both values tween over 220ms: the label alpha goes from 0 to 1 and the horizontal padding
    // from 11dp to 13dp.
    val labelAlpha by animateFloatAsState(if (selected) 1f else 0f, tween(220), label = "labelAlpha")
    val padH by animateDpAsState(if (selected) 13.dp else 11.dp, tween(220), label = "padH")
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier
            .clip(CircleShape)
            .then(
                if (selected) Modifier.background(brush = BrandGradients.primary) else Modifier
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = padH, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Icon(
                item.icon,
                item.label,
                tint = if (selected) Color.White else TextMuted,
                modifier = Modifier.size(21.dp)
            )
            // A count of zero or less shows nothing. Counts 1 to 9 show a plain 9dp dot. Anything
            // above 9 shows a 15dp dot with fixed overflow text, so 3 gives a bare dot and 12
            // gives the larger one.
            if (badge > 0) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(start = 10.dp)
                        .size(if (badge > 9) 15.dp else 9.dp)
                        .clip(CircleShape)
                        .background(DangerRose),
                    contentAlignment = Alignment.Center
                ) {
                    if (badge > 9) Text(
                        "۹+",
                        color = Color.White,
                        fontSize = 7.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // The label is only composed while the cell is selected. Deselecting removes it at once,
        // so the alpha fade shows only when a cell becomes selected.
        if (selected) {
            Spacer(Modifier.width(7.dp))
            Text(
                item.label,
                color = Color.White.copy(alpha = labelAlpha),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Gradient scrim drawn behind the bottom nav.
 */
@Composable
fun BottomNavScrim(modifier: Modifier = Modifier) {
    // The 28dp strip fades from fully transparent at its top to Navy950 at 85% opacity at its
    // bottom.
    Box(
        modifier
            .fillMaxWidth()
            .height(28.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Navy950.copy(alpha = 0.85f)
                    )
                )
            )
    )
}
