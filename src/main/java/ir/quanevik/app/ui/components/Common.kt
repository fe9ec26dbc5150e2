package ir.quanevik.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.data.ScrollMemory
import ir.quanevik.app.ui.theme.BrandGradients
import ir.quanevik.app.ui.theme.blue500
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary

private val SCALES = listOf(
    1_000_000_000_000L to "هزار میلیارد",
    1_000_000_000L     to "میلیارد",
    1_000_000L         to "میلیون",
    1_000L             to "هزار",
)

/**
 * Render digits in the active display language. When Persian digits are
 * turned off the string is returned unchanged.
 */
fun String.fa(): String {
    if (!DisplayPrefs.persianDigits) return this
    val p = charArrayOf('۰','۱','۲','۳','۴','۵','۶','۷','۸','۹')
    // Only ASCII 0-9 are mapped; c - '0' is then always an index from 0 to 9.
    return map { c -> if (c in '0'..'9') p[c - '0'] else c }.joinToString("")
}

/** 1250 → "۱۲۵۰" */
fun Int.fa(): String = toString().fa()

// Function forms of the helpers, as most screens call them.
@JvmName("faOf")
fun fa(s: String?): String = s.orEmpty().fa()

@JvmName("faOfInt")
fun fa(n: Int): String = n.fa()

@JvmName("faOfLong")
fun fa(n: Long): String = n.toString().fa()

@JvmName("faGroupedOf")
fun faGrouped(n: Long): String = n.faGrouped()

@JvmName("digitsOnlyOf")
fun digitsOnly(s: String): String = s.digitsOnly()

/** 62200000 → "۶۲٬۲۰۰٬۰۰۰" */
fun Int.faGrouped(): String = toString().reversed().chunked(3).joinToString(separator = "٬").reversed().fa()
/**
 * Reversing, chunking by three and reversing back groups from the right: 62200000 → "00002226" →
 * "000","022","26" → "62٬200٬000". The separator is a single character, so the second reversal
 * leaves it intact.
 */
fun Long.faGrouped(): String = toString().reversed().chunked(3).joinToString(separator = "٬").reversed().fa()

/**
 * Accept digits typed on a Persian/Arabic keyboard, normalising them to
 * ASCII 0-9.
 */
fun String.toLatinDigits(): String {
    val fa = "۰۱۲۳۴۵۶۷۸۹"
    val ar = "٠١٢٣٤٥٦٧٨٩"
    return map { c ->
        val i = fa.indexOf(c)
        val j = ar.indexOf(c)
        when {
            // The two digit sets share no characters, so the check order does not matter.
            i >= 0 -> ('0' + i)
            j >= 0 -> ('0' + j)
            else -> c
        }
    }.joinToString("")
}

/** Normalise to Latin digits and keep only the digits (for numeric inputs). */
fun String.digitsOnly(): String = toLatinDigits().filter { it.isDigit() }

/**
 * Convert a toman amount to human Persian words, using at most two scales.
 * 6_180_000_000_000 → "۶ هزار میلیارد و ۱۸۰ میلیارد"
 * 1_500_000_000     → "۱ میلیارد و ۵۰۰ میلیون"
 * 450_000_000       → "۴۵۰ میلیون"
 */
fun Long.tomanWords(): String {
    // Zero and negative amounts produce an empty string rather than a digit string.
    if (this <= 0) return ""
    var rem = this
    val parts = mutableListOf<String>()
    // Scales are walked largest first, and the parts need not be adjacent: 1_000_000_500_000 gives
    // the trillion part plus the thousand part. Whatever is left below the last scale used is
    // dropped, so 1_500 renders as the thousand part alone.
    for ((value, name) in SCALES) {
        if (rem >= value) {
            // The quotient is grouped because the largest scale has no cap, e.g.
            // 9_000_000_000_000_000 gives "۹٬۰۰۰" before the top scale name.
            parts += "${(rem / value).faGrouped()} $name"
            rem %= value
        }
        // Checked after each scale, so the loop stops as soon as the second part is added.
        if (parts.size == 2) break
    }
    // Only amounts below 1000 reach the empty case; they are shown as plain digits.
    return if (parts.isEmpty()) this.toString().fa() else parts.joinToString(" و ")
}

/**
 * A list state whose scroll position is kept in [ScrollMemory] under [key]
 * when it leaves the composition, and restored once [ready] becomes true.
 */
@Composable
fun rememberKeptListState(key: String, ready: Boolean): LazyListState {
    val state = rememberLazyListState()
    // Keyed on key, so a new key starts unrestored and its position is not saved until its own
    // restore has run.
    val restored = remember(key) { mutableStateOf(false) }

    // Restore once, and only after the list content is ready.
    LaunchedEffect(key, ready) {
        if (!restored.value && ready) {
            // Set before the lookup, so a key with nothing saved still gets its position saved on
            // exit.
            restored.value = true
            val saved = ScrollMemory.get(key) ?: return@LaunchedEffect
            // The saved pair holds the item index first and the offset second, the order passed to
            // set.
            state.scrollToItem(saved.first, saved.second)
        }
    }

    // Save on exit. The flag prevents overwriting the saved position before it was restored.
    DisposableEffect(key) {
        onDispose {
            if (restored.value) {
                ScrollMemory.set(key, state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset)
            }
        }
    }
    return state
}

/**
 * Minimal screen entrance: fades in while moving up from 18dp below on
 * first composition.
 */
@Composable
fun Modifier.screenEnter(): Modifier {
    val entered = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        entered.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
        )
    }
    // The value is read inside the layer block, so each frame redraws the layer without
    // recomposing. Halfway through, the offset is 9dp.
    return graphicsLayer {
        alpha = entered.value
        translationY = 18.dp.toPx() * (1f - entered.value)
    }
}

// ---------------------------------------------------------------------------
// Shared building blocks
// ---------------------------------------------------------------------------

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    radius: Dp = 24.dp,
    padding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    Column(
        modifier = modifier
            .clip(shape)
            .background(BrandGradients.glassCard)
            .border(1.dp, blue500.copy(alpha = 0.2f), shape)
            .padding(padding),
        content = content,
    )
}

/** Section header with a neon accent bar and an optional trailing action. */
@Composable
fun SectionTitle(
    title: String,
    modifier: Modifier = Modifier,
    action: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(width = 4.dp, height = 20.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(BrandGradients.neon)
            )
            Text(
                text = title,
                color = textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 10.dp),
            )
        }
        // Invoked in the outer row, so SpaceBetween pushes the action to the far end.
        action?.invoke(this)
    }
}

@Composable
fun InfoChip(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = textSecondary,
    bg: Color = Color.White.copy(alpha = 0.06f),
) {
    Text(
        text = text,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** A canned reply chip; a tap hands its text to [onPick]. */
@Composable
fun QuickReplyItem(text: String, onPick: (String) -> Unit) {
    Text(
        text = text,
        color = textPrimary,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(navy800)
            .border(1.dp, cyan400.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .clickable { onPick(text) }
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

@Composable
fun Badge(
    text: String,
    background: Brush,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(background)
            .padding(horizontal = 9.dp, vertical = 5.dp),
    )
}
