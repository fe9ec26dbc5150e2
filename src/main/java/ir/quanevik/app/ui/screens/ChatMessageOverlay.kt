package ir.quanevik.app.ui.screens

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.AbsoluteAlignment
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
import ir.quanevik.app.ui.components.ChatAction
import ir.quanevik.app.ui.theme.Blue500
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.Navy700
import ir.quanevik.app.ui.theme.Navy800
import ir.quanevik.app.ui.theme.TextPrimary
import kotlinx.coroutines.delay

/**
 * اورلی انتخاب یک پیام: پس‌زمینه‌ی تیره، نسخه‌ی پیام کمی بزرگ‌شده،
 * و منوی واکنش‌ها و عملیات کنار آن با انیمیشن اسپرینگ.
 * جای منو طوری انتخاب می‌شود که همیشه روی صفحه بیفتد (زیر پیام، یا بالای آن
 * اگر جا نیست). ترتیب لایه‌ها: scrim → لنگر → منو.
 * [onDismiss] در پایان و پس از انیمیشن خروج صدا زده می‌شود.
 */
@Composable
fun ChatMessageActionOverlay(
    anchor: Rect,
    mine: Boolean,
    reactions: List<String>,
    myEmoji: String?,
    actions: List<ChatAction>,
    onReact: (String) -> Unit,
    onDismiss: () -> Unit,
    bubble: @Composable () -> Unit,
) {
    // نه اقدامی هست نه واکنشی ⇒ منو نشان نده و بلافاصله ببند
    if (actions.isEmpty() && reactions.isEmpty()) {
        // This return comes before any remember call, so this path keeps no overlay state.
        LaunchedEffect(Unit) { onDismiss() }
        return
    }
    var shown by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }
    // shown starts false and flips after the first composition, so every animation runs from its
    // hidden value.
    LaunchedEffect(Unit) { shown = true }
    // closing only ever flips to true, so this effect does its work once. Setting shown to false
    // starts the exit animations, and the 150 ms delay gives them time to run before onDismiss
    // removes the overlay.
    LaunchedEffect(closing) {
        if (closing) {
            shown = false
            delay(150)
            onDismiss()
        }
    }
    // Repeated taps only set closing to true again. That value doesn't change, so the effect isn't
    // restarted and onDismiss is called once.
    val close = remember { { closing = true } }

    val scrim by animateFloatAsState(
        if (shown) 1f else 0f,
        animationSpec = tween(170),
        label = "scrim",
    )
    val lift by animateFloatAsState(
        if (shown) 1.035f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessMedium),
        label = "lift",
    )
    val menuScale by animateFloatAsState(
        if (shown) 1f else 0.8f,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = Spring.StiffnessMediumLow),
        label = "menuScale",
    )

    // imePadding تا پیام و منو زیر کیبورد نروند
    BoxWithConstraints(Modifier.fillMaxSize().imePadding(), contentAlignment = AbsoluteAlignment.TopLeft) {
        val d = LocalDensity.current
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()
        // The same value sets each action row's height below, so the height estimate and the real
        // layout stay in step.
        val rowH = with(d) { 48.dp.toPx() }
        val vPadDp = 7.dp
        val vPadPx = with(d) { vPadDp.toPx() }
        val menuW = with(d) { 208.dp.toPx() }
        // Zero when there are no reactions, matching the reaction row being left out of the
        // Column.
        val reactionsH = if (reactions.isEmpty()) 0f else with(d) { 46.dp.toPx() }
        val gap = with(d) { 10.dp.toPx() }
        val edge = with(d) { 14.dp.toPx() }
        // Must match what the Column actually lays out, because placement depends on it, 1 dp
        // dividers included. At density 1, three actions plus reactions give
        // 3 * 48 + 7 * 2 + 46 + 3 * 1 = 207 px.
        val dividers = (actions.size - 1).coerceAtLeast(0) + if (reactions.isEmpty()) 0 else 1
        val menuH = actions.size * rowH + vPadPx * 2 + reactionsH + dividers * with(d) { 1.dp.toPx() }

        // چینش: زیر پیام؛ اگر جا نبود منو بالای پیام؛ و اگر باز هم جا نداشت
        // لنگر به پایین جابه‌جا شود تا منو کامل روی صفحه بیفتد.
        var menuTop = anchor.bottom + gap
        var liftPx = 0f
        // Fallback order: below the message, then above it, then pinned at edge with the message
        // pushed down. For example, at density 1 with anchor.top = 40 and menuH = 207, the menu
        // would start at 40 - 10 - 207 = -177, so liftPx = 14 + 177 = 191 and the message moves
        // down by that much.
        if (menuTop + menuH + edge > ch) {
            menuTop = anchor.top - gap - menuH
            if (menuTop < edge) {
                liftPx = edge - menuTop
                menuTop = edge
            }
        }
        // پیام خودی: لبه‌ی راست منو به لبه‌ی راست پیام؛ دیگری چپ‌چین. داخل صفحه بنشان.
        val idealLeft = if (mine) anchor.right - menuW else anchor.left
        // The upper bound is raised to at least edge so the range stays valid when the screen is
        // narrower than menuW plus two edges; coerceIn would throw on an inverted range, and the
        // menu is pinned at edge instead.
        val menuLeft = idealLeft.coerceIn(edge, (cw - menuW - edge).coerceAtLeast(edge))

        // scrim — لمس بیرون منو = بستن
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.62f * scrim))
                .pointerInput(Unit) { detectTapGestures(onTap = { close() }) },
        )

        // لنگر: همان مکان و پهنای پیام اصلی، کمی بزرگ‌شده
        Box(
            Modifier
                .absoluteOffset { IntOffset(anchor.left.toInt(), (anchor.top + liftPx).toInt()) }
                .width(with(d) { (anchor.right - anchor.left).toDp() })
                .graphicsLayer {
                    scaleX = lift; scaleY = lift
                    // The message grows from its bottom corner on its own side: bottom-right for
                    // mine, bottom-left otherwise.
                    transformOrigin = TransformOrigin(if (mine) 1f else 0f, 1f)
                },
            contentAlignment = Alignment.TopStart,
        ) { bubble() }

        // منوی عملیات
        Column(
            Modifier
                .absoluteOffset { IntOffset(menuLeft.toInt(), menuTop.toInt()) }
                .width(with(d) { menuW.toDp() })
                .graphicsLayer {
                    // Menu opacity follows the scrim, so both fade together.
                    alpha = scrim
                    scaleX = menuScale; scaleY = menuScale
                    transformOrigin = TransformOrigin(
                        if (mine) 0.92f else 0.08f,
                        if (menuTop > anchor.top) 0f else 1f,
                    )
                }
                .shadow(22.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
                .background(Navy800)
                .border(1.dp, Blue500.copy(alpha = 0.22f), RoundedCornerShape(20.dp))
                .padding(vertical = vPadDp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ردیف واکنش‌ها: با لمس = تنظیم/برداشتن واکنش روی پیام و بستن منو
            if (reactions.isNotEmpty()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(with(d) { reactionsH.toDp() })
                        .padding(horizontal = 10.dp)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    reactions.forEach { emoji ->
                        val isMyReaction = myEmoji == emoji
                        Box(
                            Modifier
                                .size(30.dp)
                                .clip(CircleShape)
                                .background(if (isMyReaction) Cyan400.copy(alpha = 0.3f) else Color.Transparent)
                                .clickable(enabled = !closing) { onReact(if (isMyReaction) "" else emoji); close() },
                            contentAlignment = Alignment.Center,
                        ) { Text(emoji, fontSize = 17.sp) }
                    }
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp)
                        .height(1.dp)
                        .background(Navy700.copy(alpha = 0.9f)),
                )
            }
            actions.forEachIndexed { i, a ->
                val itemAlpha by animateFloatAsState(
                    if (shown) 1f else 0f,
                    animationSpec = tween(200, delayMillis = if (shown) i * 40 + 40 else 0),
                    label = "item$i",
                )
                // Dividers go only between action rows, never above the first one.
                if (i > 0) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp)
                            .height(1.dp)
                            .background(Navy700.copy(alpha = itemAlpha * 0.9f)),
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(with(d) { rowH.toDp() })
                        .graphicsLayer { alpha = itemAlpha }
                        .clickable(enabled = !closing) { a.onClick(); close() }
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        a.icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (a.danger) DangerRose else TextPrimary,
                    )
                    Spacer(Modifier.width(13.dp))
                    Text(
                        a.label,
                        color = if (a.danger) DangerRose else TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
