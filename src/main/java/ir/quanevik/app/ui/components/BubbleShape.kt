package ir.quanevik.app.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * شکل حباب پیام: گوشه‌های گرد با یک «دم» کوچک در پایین.
 *
 *   mine=true  : دم در گوشهٔ پایین-راست، که همان گوشهٔ بدنه تیز است.
 *   mine=false : دم در گوشهٔ پایین-چپ، که همان گوشهٔ بدنه تیز است.
 *   tail=false : همهٔ گوشه‌ها یکسان گرد.
 */
class BubbleShape(
    private val mine: Boolean,
    private val tail: Boolean,
    private val radius: Dp = 20.dp,
    private val tailWidth: Dp = 7.dp,
) : Shape {

    /**
     * The radius is capped at half the shorter side. For example, 20px on a 30px-high bubble gives
     * r = 15.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { radius.toPx() }.coerceAtMost(size.minDimension / 2f)
        val t = with(density) { tailWidth.toPx() }
        val w = size.width
        val h = size.height
        // دم فقط وقتی کشیده می‌شود که جای کافی برایش باشد.
        if (tail && w > t * 2 && h > r) {
            // The body gives up t on the tail side. The corner beside the tail is square so the
            // flare joins it flush.
            val zero = CornerRadius(0f, 0f)
            val soft = CornerRadius(r, r)
            val body = Path().apply {
                addRoundRect(
                    RoundRect(
                        rect = if (mine) Rect(0f, 0f, w - t, h) else Rect(t, 0f, w, h),
                        topLeft = soft,
                        topRight = soft,
                        bottomRight = if (mine) zero else soft,
                        bottomLeft = if (mine) soft else zero,
                    )
                )
            }
            val flare = Path().apply {
                if (mine) {
                    // The flare rises 2.2t up the body edge, runs out to the outer bottom corner,
                    // then curves back. With t = 7px it is 15.4px tall.
                    moveTo(w - t, h - t * 2.2f)
                    lineTo(w - t, h)
                    lineTo(w, h)
                    cubicTo(w - 0.55f * t, h - 0.45f * t, w - 0.05f * t, h - t * 1.3f, w - t, h - 2.2f * t)
                } else {
                    // This mirrors the branch above around x = t for the left-side tail.
                    moveTo(t, h - t * 2.2f)
                    lineTo(t, h)
                    lineTo(0f, h)
                    cubicTo(t * 0.55f, h - 0.45f * t, 0.05f * t, h - t * 1.3f, t, h - 2.2f * t)
                }
                close()
            }
            // بدنه و دم در یک مسیر پیوسته یکی می‌شوند.
            return Outline.Generic(Path().apply { op(body, flare, PathOperation.Union) })
        }
        // Without a tail, or when there is too little room for one, this is a plain rectangle with
        // equal rounded corners.
        return Outline.Rounded(RoundRect(Rect(0f, 0f, w, h), CornerRadius(r, r)))
    }

    /**
     * Shapes built with the same four parameters compare equal, so only a real parameter change
     * counts as a new shape.
     */
    override fun equals(other: Any?) =
        other is BubbleShape && other.mine == mine && other.tail == tail &&
            other.radius == radius && other.tailWidth == tailWidth

    /**
     * The hash combines the same four fields as equals, so equal shapes hash alike.
     */
    override fun hashCode() = 31 * (31 * (31 * mine.hashCode() + tail.hashCode()) + radius.hashCode()) + tailWidth.hashCode()
}
