/*
 * Compose chart pieces for a dashboard: a two-line opened/closed chart, a donut with a side
 * legend, ranked horizontal bars and a percent trend badge. The line and donut charts draw on a
 * Canvas inside a LayoutDirection.Ltr provider, so their geometry keeps a fixed orientation, while
 * the labels around them follow the screen's own direction. Each chart with a data list first
 * checks for usable data and falls back to the shared empty-state text. trendPercent returns null
 * when there is no baseline, and TrendBadge draws nothing for null, so its result can be passed
 * straight to the badge.
 */
package ir.quanevik.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.Blue400
import ir.quanevik.app.ui.theme.Cyan300
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.SuccessGreen
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary
import ir.quanevik.app.ui.theme.Violet400
import ir.quanevik.app.ui.theme.WarningAmber
import kotlin.math.abs

/*
 * Small charts drawn with the Compose Canvas.
 *
 * Colors come from the theme tokens; plot geometry is forced LTR via a local [LayoutDirection]
 * so it never mirrors inside an RTL screen.
 */

/** Palette used to tint categorical series. */
val ChartPalette: List<Color>
    @Composable
    get() = listOf(
        Cyan400, Violet400, WarningAmber, SuccessGreen, DangerRose,
        Blue400, Cyan300, TextSecondary
    )

/* ----------------------------------------------------------------------------------------------
 * 1) Opened vs Closed line series.
 * --------------------------------------------------------------------------------------------*/

/**
 * Two-series (opened / closed) mini line chart over a series of [ChartDay] buckets.
 *
 * Draws thin horizontal guides, the two lines, end-caps, and an inline legend. Degrades to a
 * clean empty state when there is no data.
 */
@Composable
fun MiniLineChart(
    days: List<ChartDay>,
    modifier: Modifier = Modifier,
    height: Dp = 132.dp,
    openedColor: Color = Cyan400,
    closedColor: Color = SuccessGreen
) {
    // This return is required: maxOf throws on an empty list, and days.first() and days.last()
    // below also need at least one element.
    if (days.isEmpty()) {
        ChartEmpty("داده\u200cای برای این بازه نیست.", modifier)
        return
    }
    // This is the largest single value across both series, floored at 1 so the divisions in
    // pointOf never divide by zero. If every count is 0, peak becomes 1 and both lines lie flat on
    // the bottom guide.
    val peak = days.maxOf { maxOf(it.opened, it.closed) }.coerceAtLeast(1)

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // Legend row (RTL text, fine for labels).
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            ChartLegendDot("باز شده", openedColor)
            Spacer(Modifier.width(14.dp))
            ChartLegendDot("بسته شده", closedColor)
            // The weighted spacer pushes the peak text to the far end of the row.
            Spacer(Modifier.weight(1f))
            Text(
                text = "بیشینه ${peak.fa()}",
                color = TextMuted, fontSize = 10.sp
            )
        }
        Spacer(Modifier.height(10.dp))

        // The plot is forced LTR: index 0 is always leftmost, even inside an RTL screen.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
            ) {
                val w = size.width
                val h = size.height
                val padTop = 8f
                val padBottom = 8f
                // The floor of 1 keeps the vertical scale positive even when the canvas is shorter
                // than the 16 px of padding.
                val plotH = (h - padTop - padBottom).coerceAtLeast(1f)
                val n = days.size

                // Horizontal guides at 0 / ½ / max.
                val guide = PathEffect.dashPathEffect(floatArrayOf(6f, 10f), 0f)
                for (i in 0..2) {
                    // i = 0 is the top (value peak), 1 is the middle and 2 is the bottom (value
                    // 0). For example, with h = 116 px, plotH is 100 and the guides fall at y = 8,
                    // 58 and 108.
                    val y = padTop + plotH * i / 2f
                    drawLine(
                        color = Color.White.copy(alpha = 0.07f),
                        start = Offset(0f, y), end = Offset(w, y),
                        strokeWidth = 1f, pathEffect = guide
                    )
                }

                // Points are spread over the full width. With n = 5 and w = 400, stepX is 100 and
                // the x positions are 0, 100, 200, 300 and 400. A single day has no step.
                val stepX = if (n > 1) w / (n - 1) else 0f

                fun pointOf(index: Int, value: Int): Offset {
                    // A lone sample is centered horizontally instead of being stuck to the left
                    // edge.
                    val x = if (n > 1) index * stepX else w / 2f
                    // The y value is inverted so larger values sit higher. value = peak gives y =
                    // padTop, and value = 0 gives y = padTop + plotH. With peak 10 and plotH 100,
                    // a value of 4 lands at y = 8 + 60 = 68.
                    val y = padTop + plotH * (1f - (value.toFloat() / peak.toFloat()))
                    return Offset(x, y)
                }

                // picker selects which ChartDay field the series plots, so one routine draws both
                // lines against the shared peak and x positions.
                fun drawSeries(color: Color, picker: (ChartDay) -> Int) {
                    val pts = days.mapIndexed { i, d -> pointOf(i, picker(d)) }
                    // A path needs at least two points, so one day draws only the end cap below.
                    if (pts.size > 1) {
                        val path = Path().apply {
                            moveTo(pts.first().x, pts.first().y)
                            for (k in 1 until pts.size) lineTo(pts[k].x, pts[k].y)
                        }
                        drawPath(path = path, color = color, style = Stroke(width = 2.6f))
                    }
                    // End cap on the last sample so a single point is still visible.
                    pts.lastOrNull()?.let { drawCircle(color = color, radius = 4f, center = it) }
                }

                // The closed series is drawn second, so it sits on top wherever the two lines
                // overlap.
                drawSeries(openedColor) { it.opened }
                drawSeries(closedColor) { it.closed }
            }
        }

        // X-axis labels for the two ends of the series.
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In an RTL parent, the Row's first child sits at the right edge. That places the last
            // day's label under the rightmost point of the LTR plot, and the first day's label on
            // the left.
            Text(days.last().label, color = TextMuted, fontSize = 10.sp)
            Spacer(Modifier.weight(1f))
            Text(days.first().label, color = TextMuted, fontSize = 10.sp)
        }
    }
}

/* ----------------------------------------------------------------------------------------------
 * 2) Donut (pie) chart.
 * --------------------------------------------------------------------------------------------*/

/**
 * Donut chart with a centered total and a side legend (first six slices). Each [ChartSlice] gets
 * a wedge sized by its share; legend text uses Persian numerals.
 */
@Composable
fun MiniDonutChart(
    slices: List<ChartSlice>,
    modifier: Modifier = Modifier,
    diameter: Dp = 116.dp,
    centerLabel: String = "تیکت"
) {
    // Zero and negative slices are dropped up front, so they get no wedge, no legend row and no
    // share of the total.
    val live = slices.filter { it.value > 0 }
    if (live.isEmpty()) {
        ChartEmpty("هنوز تیکتی در این بازه ثبت نشده.", modifier)
        return
    }
    // Since every value in live is positive, this total is at least 1, so the percentage division
    // in the legend is safe.
    val total = live.sumOf { it.value }.coerceAtLeast(1)

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Donut — geometry forced LTR.
        Box(modifier = Modifier.size(diameter), contentAlignment = Alignment.Center) {
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Canvas(modifier = Modifier.size(diameter)) {
                    // The ring thickness is 22% of the smaller side. With a 116-px canvas, that is
                    // about 25.5 px.
                    val stroke = Stroke(width = size.minDimension * 0.22f)
                    // The arc box is inset by half the stroke on every side, so the stroke's outer
                    // edge stays inside the canvas instead of being clipped.
                    val topLeft = Offset(stroke.width / 2f, stroke.width / 2f)
                    val sz = Size(size.width - stroke.width, size.height - stroke.width)
                    // -90° is 12 o'clock, and positive sweeps run clockwise, so the first slice
                    // starts at the top.
                    var start = -90f
                    live.forEach { slice ->
                        val sweep = 360f * slice.value / total.toFloat()
                        drawArc(
                            color = slice.color,
                            startAngle = start,
                            sweepAngle = (sweep - 1.5f).coerceAtLeast(0.6f), // tiny gap between wedges
                            useCenter = false,
                            topLeft = topLeft, size = sz,
                            style = stroke
                        )
                        // start advances by the full, unshrunk sweep, so the wedges stay aligned
                        // to their true shares and the gaps do not build up.
                        start += sweep
                    }
                }
            }
            // The Box centers this text column inside the ring.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(total.fa(), color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(centerLabel, color = TextMuted, fontSize = 10.sp)
            }
        }

        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // Only the first six slices get a legend row, but the donut draws every live slice.
            live.take(6).forEach { slice ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(slice.color)
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        slice.label,
                        color = TextSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "${slice.value.fa()} · ${(slice.value * 100 / total).fa()}٪",
                        color = TextPrimary, fontSize = 11.sp, fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/* ----------------------------------------------------------------------------------------------
 * 3) Horizontal ranked bar.
 * --------------------------------------------------------------------------------------------*/

/**
 * A single ranked row: label, a proportional filled bar, and a Persian count. Compose several in
 * a Column for a top-N list.
 */
@Composable
fun MiniHBar(
    label: String,
    value: Int,
    max: Int,
    tint: Color = Cyan400,
    modifier: Modifier = Modifier
) {
    // The fraction is value over max, with max floored at 1. It is clamped so that 0 still shows a
    // 2% sliver and values above max fill the bar without overflowing. For example, value 3 and
    // max 12 give 0.25.
    val frac = (value.toFloat() / max.coerceAtLeast(1).toFloat()).coerceIn(0.02f, 1f)
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                label, color = TextSecondary, fontSize = 11.sp,
                maxLines = 1, modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            Text(value.fa(), color = TextPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(5.dp))
        // This is the faint full-width track. The inner Box fills frac of it, starting at the
        // start edge for the current layout direction.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color.White.copy(alpha = 0.06f))
        ) {
            // Bar grows from the start edge.
            Box(
                Modifier
                    .fillMaxWidth(frac)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(tint)
            )
        }
    }
}

/* ----------------------------------------------------------------------------------------------
 * 4) Trend indicator — percent delta, shown as a colored ↑/↓ badge.
 * --------------------------------------------------------------------------------------------*/

/**
 * Compact badge showing a percent change. [goodWhenUp] decides whether an increase is green or
 * red. Renders nothing when [percent] is null.
 */
@Composable
fun TrendBadge(
    percent: Int?,
    goodWhenUp: Boolean,
    modifier: Modifier = Modifier
) {
    // A null percent returns before anything is composed, so no badge takes up space.
    val pct = percent ?: return
    val up = pct > 0
    val flat = pct == 0
    // The tint is green when the direction matches goodWhenUp. For example, pct = -5 with
    // goodWhenUp = false gives up = false, which matches, so the badge is green. A pct of 0 is
    // always muted.
    val tint = when {
        flat -> TextMuted
        up == goodWhenUp -> SuccessGreen
        else -> DangerRose
    }
    val arrow = if (flat) "=" else if (up) "↑" else "↓"
    // The arrow carries the direction, so the number uses abs(pct). A value of -12 shows as a down
    // arrow followed by 12. The flat case shows a text label in place of the arrow.
    val text = if (flat) "بدون تغییر" else "$arrow ${abs(pct).fa()}٪"
    // The modifiers run in this order: clip, then background, then padding. As a result, the
    // tinted pill covers the padding around the text.
    Text(
        text = text,
        color = tint,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(tint.copy(alpha = 0.12f))
            .padding(horizontal = 7.dp, vertical = 2.dp)
    )
}

/** Computes a percent delta vs a previous baseline, or null when there is none. */
fun trendPercent(current: Int, previous: Int): Int? {
    // With no positive baseline, there is no meaningful percent change, so this returns null and
    // the badge is hidden.
    if (previous <= 0) return null
    // The math is done in Double, and toInt then truncates toward zero. For example, current 5 and
    // previous 3 give 66.67, which becomes 66. Current 1 and previous 3 give -66.67, which becomes
    // -66.
    return ((current - previous) * 100.0 / previous).toInt()
}

/* ----------------------------------------------------------------------------------------------
 * Shared chart atoms.
 * --------------------------------------------------------------------------------------------*/

@Composable
private fun ChartLegendDot(label: String, color: Color) {
    // This is a legend entry used in the line chart's header: a 7 dp colored dot followed by its
    // label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(color)
        )
        Spacer(Modifier.width(6.dp))
        Text(label, color = TextSecondary, fontSize = 10.sp)
    }
}

/**
 * This is the shared empty state. It fills the width and adds 18 dp of vertical padding so the
 * chart's slot keeps some height. The caller's modifier is applied before these.
 */
@Composable
private fun ChartEmpty(message: String, modifier: Modifier = Modifier) {
    Text(
        text = message,
        color = TextMuted,
        fontSize = 11.sp,
        lineHeight = 20.sp,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp)
    )
}
