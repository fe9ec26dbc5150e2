/*
 * Paints a layered chat backdrop behind any content: a vertical navy gradient, a faint tiled
 * pattern, then three translucent radial glows. The pattern is drawn once into an offscreen square
 * bitmap and wrapped in a repeating shader brush, so each frame only fills rectangles. The bitmap
 * is rebuilt only when the density factor changes, and drawWithCache rebuilds the gradients when
 * the box size changes.
 */
package ir.quanevik.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.quanevik.app.ui.theme.blue600
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.navy900
import ir.quanevik.app.ui.theme.navy950
import ir.quanevik.app.ui.theme.violet400

private fun buildPatternTile(density: Density): ImageBitmap {
    // 128dp becomes pixels clamped to 96..512: density 2.0 gives 256, 0.5 gives 64 raised to 96,
    // and 5.0 gives 640 cut to 512.
    val px = with(density) { 128.dp.roundToPx() }.coerceIn(96, 512)
    val bitmap = ImageBitmap(px, px)
    CanvasDrawScope().draw(
        density = density,
        layoutDirection = LayoutDirection.Ltr,
        canvas = Canvas(bitmap),
        size = Size(px.toFloat(), px.toFloat()),
    ) {
        val s = px.toFloat()
        val faint = Color.White.copy(alpha = 0.02f)
        val feature = Color.White.copy(alpha = 0.045f)

        // Lines fall at 0, s/4, s/2 and 3s/4 on each axis with none at s, because when the tile
        // repeats, the next tile's line at 0 closes the grid.
        val step = s / 4f
        repeat(4) { i ->
            val offset = i * step
            drawLine(faint, Offset(offset, 0f), Offset(offset, s), strokeWidth = 1f)
            drawLine(faint, Offset(0f, offset), Offset(s, offset), strokeWidth = 1f)
        }

        // Positions and sizes are fractions of the tile side, so the motif scales with it; at
        // s=256 the first house starts at (40.96, 51.2) and is 51.2 px wide.
        drawHouse(Offset(s * 0.16f, s * 0.20f), s * 0.20f, feature)
        drawHouse(Offset(s * 0.62f, s * 0.64f), s * 0.15f, feature)
        drawCircle(feature, radius = s * 0.012f, center = Offset(s * 0.82f, s * 0.18f))
        drawCircle(feature, radius = s * 0.010f, center = Offset(s * 0.34f, s * 0.80f))
    }
    return bitmap
}

// Roof and walls share one path so the translucent stroke is not doubled where they meet.
private fun DrawScope.drawHouse(origin: Offset, size: Float, color: Color) {
    val path = Path().apply {
        // The roof runs from the left eave to the apex at half width and down to the right eave.
        // The walls are a separate open sub-path inset from 0.12 to 0.88, with no top edge under
        // the roof.
        moveTo(origin.x, origin.y + size * 0.45f)
        lineTo(origin.x + size * 0.5f, origin.y)
        lineTo(origin.x + size, origin.y + size * 0.45f)
        moveTo(origin.x + size * 0.12f, origin.y + size * 0.42f)
        lineTo(origin.x + size * 0.12f, origin.y + size)
        lineTo(origin.x + size * 0.88f, origin.y + size)
        lineTo(origin.x + size * 0.88f, origin.y + size * 0.42f)
    }
    // Stroke width is 7.5% of the house size, so line weight scales with each house.
    drawPath(path, color, style = Stroke(width = size * 0.075f))
}

@Composable
fun ChatBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val density = LocalDensity.current
    // Keyed on the density factor alone, since the tile depends only on dp conversion.
    val tile = remember(density.density) { buildPatternTile(density) }
    val pattern = remember(tile) {
        ShaderBrush(ImageShader(tile, TileMode.Repeated, TileMode.Repeated))
    }

    val cDeep = navy950
    val cMid = navy900
    val cTopGlow = cyan400
    val cBottomGlow = blue600
    val cSideGlow = violet400

    Box(
        modifier = modifier.drawWithCache {
            val base = Brush.verticalGradient(
                0f to cDeep,
                0.5f to cMid,
                1f to cDeep,
            )
            val topGlow = Brush.radialGradient(
                colors = listOf(cTopGlow.copy(alpha = 0.10f), Color.Transparent),
                center = Offset(size.width * 0.88f, size.height * 0.04f),
                radius = size.minDimension * 0.95f,
            )
            val bottomGlow = Brush.radialGradient(
                colors = listOf(cBottomGlow.copy(alpha = 0.20f), Color.Transparent),
                center = Offset(size.width * 0.06f, size.height * 0.98f),
                radius = size.minDimension * 1.15f,
            )
            val sideGlow = Brush.radialGradient(
                colors = listOf(cSideGlow.copy(alpha = 0.07f), Color.Transparent),
                center = Offset(size.width * 0.05f, size.height * 0.35f),
                radius = size.minDimension * 0.7f,
            )
            // Each rect blends over the previous one, so the base must come first and the glows
            // last.
            onDrawBehind {
                drawRect(brush = base)
                drawRect(brush = pattern)
                drawRect(brush = topGlow)
                drawRect(brush = bottomGlow)
                drawRect(brush = sideGlow)
            }
        },
    ) {
        content()
    }
}
