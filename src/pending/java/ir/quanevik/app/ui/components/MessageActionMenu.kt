package ir.quanevik.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.Blue500
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.Navy700
import ir.quanevik.app.ui.theme.Navy800
import ir.quanevik.app.ui.theme.TextPrimary
import kotlinx.coroutines.delay

/**
 * Action menu anchored to [anchor] (the bubble's screen rect).
 * Renders a dimmed scrim + a rounded card of [actions] positioned
 * just below (or above if no room) the bubble, aligned to the side of
 * the bubble (start for incoming, end for outgoing).
 *
 * The whole overlay closes through ONE path ([close]): it plays the
 * exit the instant `shown` flips false, and fires `onDismiss` from a
 * LaunchedEffect after a short delay — so a tap on the scrim or on an
 * item plays the same reverse animation.
 */
@Composable
fun MessageActionOverlay(
    anchor: Rect,
    mine: Boolean,
    actions: List<ChatAction>,
    onDismiss: () -> Unit,
    /** Draw the long-pressed bubble itself (a mirror copy) so it stays
     *  visible ABOVE the scrim. */
    bubble: @Composable () -> Unit
) {
    // Nothing to show: dismiss right away.
    if (actions.isEmpty()) {
        // Runs after composition; the early return skips every remember and animation below.
        LaunchedEffect(Unit) { onDismiss() }
        return
    }

    var shown by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }
    // shown starts false, so the first frame composes at the hidden values and the flip to true
    // animates everything in.
    LaunchedEffect(Unit) { shown = true }
    // Keyed on closing, so repeated close() calls leave the key true and never restart the effect;
    // onDismiss fires once, 150ms after the exit starts.
    LaunchedEffect(closing) {
        if (closing) {
            shown = false                 // tween animates the 170ms fade
            delay(150)
            onDismiss()
        }
    }
    val close: () -> Unit = { closing = true }
    val scrim by animateFloatAsState(
        if (shown) 1f else 0f, tween(170), label = "scrim"
    )
    // Damping 0.5 lets the lift overshoot slightly before settling at 1.035.
    val lift by animateFloatAsState(
        if (shown) 1.035f else 1f,
        spring(0.5f, 1500f),
        label = "lift"
    )
    // Damping 0.72 with stiffness 400 springs the card from 80% to full size with a small
    // overshoot.
    val menuScale by animateFloatAsState(
        if (shown) 1f else 0.80f,
        spring(0.72f, 400f),
        label = "menuScale"
    )

    // imePadding keeps the overlay clear of the keyboard; the container
    // is measured net of it.
    BoxWithConstraints(
        Modifier.fillMaxSize().imePadding(),
        contentAlignment = AbsoluteAlignment.TopLeft
    ) {
        val density = LocalDensity.current
        // Measured after imePadding, so the flip and clamp checks use the space above the
        // keyboard.
        val containerW = constraints.maxWidth.toFloat()
        val containerH = constraints.maxHeight.toFloat()
        // Menu geometry, converted to px.
        val itemH = with(density) { 48.dp.toPx() }
        val vPad = with(density) { 7.dp.toPx() }
        val menuW = with(density) { 184.dp.toPx() }
        val gap = with(density) { 10.dp.toPx() }
        val margin = with(density) { 14.dp.toPx() }

        // Three actions at density 2 give 3 * 96 + 2 * 14 = 316px.
        val menuH = actions.size * itemH + vPad * 2
        var menuY = anchor.bottom + gap
        var bubbleShift = 0f   // pushes the bubble down when the menu above
                               // it is clamped to the margin, so they don't overlap
        if (menuY + menuH + margin > containerH) {
            // No room below, so the card flips above the bubble, keeping the same gap.
            menuY = anchor.top - gap - menuH
            if (menuY < margin) {
                // Pushes the bubble below the clamped menu. With anchor.top 100px, gap 20, menuH
                // 316 and margin 28, menuY would be -236, so the shift is 264 and the bubble top
                // lands at 364 = menuY + menuH + gap.
                bubbleShift = margin - menuY
                menuY = margin
            }
        }
        // Outgoing → hug the bubble's right edge; incoming → left.
        val rawX = if (mine) anchor.right - menuW else anchor.left
        // The upper bound is floored at margin because coerceIn throws when max < min; a container
        // narrower than menuW + 2 * margin pins the card at margin. At 360dp wide the range is
        // 14..162dp.
        val menuX = rawX.coerceIn(
            margin, (containerW - menuW - margin).coerceAtLeast(margin)
        )

        // backdrop scrim — tap dismisses via the same close exit, so a
        // dismissed-by-tap menu animates too.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.62f * scrim))
                .pointerInput(Unit) { detectTapGestures { close() } }
        )

        // selected bubble mirrored above the scrim (subtle lift) — and
        // shifted down when the menu above it is clamped to the margin.
        Box(
            Modifier
                .absoluteOffset {
                    // Anchor coordinates are px; toInt truncates toward zero.
                    IntOffset(
                        anchor.left.toInt(),
                        (anchor.top + bubbleShift).toInt()
                    )
                }
                .width(with(density) { (anchor.right - anchor.left).toDp() })
                .graphicsLayer {
                    // Scaling happens in the layer, so the lift never changes the bubble's
                    // measured size or the menu position.
                    scaleX = lift
                    scaleY = lift
                    // scale from the bubble's outer bottom corner
                    transformOrigin = TransformOrigin(
                        if (mine) 1f else 0f, 1f
                    )
                }
        ) { bubble() }

        // the action card
        Column(
            Modifier
                .absoluteOffset {
                    IntOffset(menuX.toInt(), menuY.toInt())
                }
                .width(with(density) { menuW.toDp() })
                .graphicsLayer {
                    // the card fades with the scrim while the scale
                    // springs up
                    alpha = scrim
                    scaleX = menuScale
                    scaleY = menuScale
                    // grow from the bubble-facing corner; the side
                    // inset (0.92/0.08) nudges it toward the bubble.
                    // Opens downward: origin is top; flips to bottom
                    // when opened up.
                    transformOrigin = TransformOrigin(
                        if (mine) 0.92f else 0.08f,
                        if (menuY > anchor.top) 0f else 1f
                    )
                }
                .shadow(
                    elevation = 22.dp,
                    shape = RoundedCornerShape(20.dp)
                )
                .clip(RoundedCornerShape(20.dp))
                .background(Navy800)
                .border(
                    1.dp,
                    Blue500.copy(alpha = 0.22f),
                    RoundedCornerShape(20.dp)
                )
                .padding(vertical = with(density) { vPad.toDp() }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // staggered fade-in: each item starts 40ms after the
            // previous one; hiding plays without delay.
            actions.forEachIndexed { i, a ->
                val itemA by animateFloatAsState(
                    if (shown) 1f else 0f,
                    tween(200, delayMillis = if (shown) 40 + i * 40 else 0),
                    label = "item$i"
                )
                // Dividers go only between items, so n actions draw n - 1 dividers, each fading
                // with the item below it.
                if (i > 0) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp)
                            .height(1.dp)
                            .background(Navy700.copy(alpha = 0.9f * itemA))
                    )
                }
                // The fixed row height matches itemH, which the menuH calculation relies on.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(with(density) { itemH.toDp() })
                        .graphicsLayer { alpha = itemA }
                        .clickable {
                            // The action runs before close(), so its effect is immediate while the
                            // overlay animates out.
                            a.onClick()
                            close()
                        }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        a.icon, null,
                        modifier = Modifier.size(18.dp),
                        tint = if (a.danger) DangerRose else TextPrimary
                    )
                    Spacer(Modifier.width(13.dp))
                    Text(
                        a.label,
                        color = if (a.danger) DangerRose else TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
