package ir.quanevik.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// ---------------------------------------------------------------------------
// Shimmering skeleton primitives. Matte placeholders with a moving sheen, shown
// while content loads.
//
// Performance: the whole screen shares ONE sweep animation. A ShimmerHost at the
// top of the loading screen provides the sweep progress via CompositionLocal; every
// placeholder then just paints a static gradient positioned by that single float —
// no per-placeholder InfiniteTransition. RTL-aware: the sweep direction flips with
// layoutDirection so it always travels lead → trail.
// ---------------------------------------------------------------------------

private val SkeletonBase = Color.White.copy(alpha = 0.055f)
private val SkeletonGlow = Color.White.copy(alpha = 0.13f)

/** Shared 0→1 sweep progress. Provide once with [ShimmerHost]; children read it free. */
// Null = "no ShimmerHost above me"; each placeholder then runs its own sweep.
// A nested ShimmerHost reuses the clock of an outer one.
private val LocalShimmerProgress = compositionLocalOf<State<Float>?> { null }

/** One coalesced shimmer clock for a whole skeleton tree. */
@Composable
private fun rememberShimmerProgress(): State<Float> {
    // Inside a ShimmerHost, this returns the host's State and creates no transition of its own.
    val shared = LocalShimmerProgress.current
    if (shared != null) return shared
    val transition = rememberInfiniteTransition(label = "shimmer")
    // With a linear Restart, the jump from 1 back to 0 cannot be seen, because the band is off the
    // element at both ends.
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweep",
    )
}

/** Scope shimmer coalescing: place once around a skeleton tree so every placeholder
 *  below shares ONE animation clock instead of each running its own. */
@Composable
fun ShimmerHost(content: @Composable () -> Unit) {
    val progress = rememberShimmerProgress()
    CompositionLocalProvider(LocalShimmerProgress provides progress, content = content)
}

/** Paints this element as a shimmer placeholder, clipped to a rounded rect of [corner]. */
@Composable
fun Modifier.shimmer(corner: Dp = 12.dp): Modifier {
    // The State is read only inside drawBehind, so each animation frame redraws without
    // recomposing the placeholder.
    val sweep = rememberShimmerProgress()
    return this
        .clip(RoundedCornerShape(corner))
        .drawBehind {
            // The base goes first so the translucent glow is painted over it.
            drawRect(SkeletonBase)
            // Sweep left → right (or right → left in RTL) across the element.
            val w = size.width
            // On zero or negative width, only the base fill is drawn. This skips a gradient whose
            // start and end would be the same point.
            if (w <= 0f) return@drawBehind
            val band = w // full element width
            // At sweep 0 the band spans -w..0 and at 1 it spans w..2w, so it starts and ends fully
            // outside the element. For example, with w = 100: 0 gives -100..0, 0.5 gives 0..100,
            // and 1 gives 100..200.
            val startX = -band + (sweep.value * (w + band))
            val rtl = layoutDirection == LayoutDirection.Rtl

            // RTL mirrors both ends around w and swaps their order. With w = 100 at sweep 0, s =
            // 200 and e = 100, so the band enters from the right.
            val (s, e) = if (rtl) {
                (w - startX) to (w - startX - band)
            } else {
                startX to (startX + band)
            }

            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(Color.Transparent, SkeletonGlow, Color.Transparent),
                    start = Offset(s, 0f),
                    end = Offset(e, 0f),
                ),
            )
        }
}

/** One matte placeholder block (rounded rect). Size/clip via [modifier]. */
@Composable
fun SkeletonBox(modifier: Modifier = Modifier, corner: Dp = 12.dp) {
    Box(modifier.shimmer(corner))
}

/** Skeleton mirroring a property card's visual shape — hero, title, caption, stat chips. */
@Composable
fun PropertyCardSkeleton(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        // Hero photo.
        SkeletonBox(
            Modifier.fillMaxWidth().aspectRatio(1.6f),
            corner = 22.dp,
        )
        Spacer(Modifier.height(14.dp))
        // Title
        SkeletonBox(Modifier.padding(horizontal = 14.dp).fillMaxWidth(0.75f).height(15.dp))
        Spacer(Modifier.height(9.dp))
        // Caption
        SkeletonBox(Modifier.padding(horizontal = 14.dp).fillMaxWidth(0.45f).height(12.dp))
        Spacer(Modifier.height(14.dp))
        // Stat chips row
        Row(
            Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            repeat(3) {
                SkeletonBox(Modifier.width(56.dp).height(26.dp), corner = 10.dp)
            }
        }
    }
}

/** A stack of property-card skeletons sharing one ShimmerHost. */
@Composable
fun PropertyListSkeleton(count: Int = 3, modifier: Modifier = Modifier) {
    // The host sits outside the repeat, so all count cards share one clock. A count of zero or
    // less draws an empty column.
    ShimmerHost {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            repeat(count) { PropertyCardSkeleton() }
        }
    }
}

// ---------------------------------------------------------------------------
// Block-shaped skeletons for list-style screens.
// ---------------------------------------------------------------------------

/** One list row: a round icon block + two text lines. */
@Composable
fun ListRowSkeleton(modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().padding(14.dp),
    ) {
        // A corner of half the 38dp side makes this block a circle.
        SkeletonBox(Modifier.size(38.dp), corner = 19.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            SkeletonBox(Modifier.fillMaxWidth(0.55f).height(13.dp))
            Spacer(Modifier.height(9.dp))
            SkeletonBox(Modifier.fillMaxWidth(0.85f).height(11.dp))
        }
    }
}

/** A stack of list-row skeletons sharing one ShimmerHost. */
@Composable
fun ListRowsSkeleton(count: Int = 5, modifier: Modifier = Modifier) {
    // Same as above: the rows share one clock, and a count of zero or less draws nothing.
    ShimmerHost {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            repeat(count) { ListRowSkeleton() }
        }
    }
}
