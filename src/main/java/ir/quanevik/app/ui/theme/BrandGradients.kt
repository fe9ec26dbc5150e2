/*
 * Builds the theme's gradient brushes anew on each read, and because the getters are @Composable
 * they can be read only during composition. glassCard and imageScrim take LocalIhPalette.current
 * and pick their stops by isLight.
 */
package ir.quanevik.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object BrandGradients {
    val primary: Brush
        @Composable get() = Brush.linearGradient(colors = listOf(blue600, blue400))

    val neon: Brush
        @Composable get() = Brush.linearGradient(colors = listOf(cyan400, blue500))

    /** کارت شیشه‌ای */
    val glassCard: Brush
        @Composable get() {
            val p = LocalIhPalette.current
            // The light theme fades from near-opaque white to translucent navy800, while the dark
            // theme runs from navy800 to a more transparent navy900.
            return if (p.isLight) {
                Brush.verticalGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.96f),
                        p.navy800.copy(alpha = 0.92f),
                    ),
                )
            } else {
                Brush.verticalGradient(
                    colors = listOf(
                        p.navy800.copy(alpha = 0.95f),
                        p.navy900.copy(alpha = 0.80f),
                    ),
                )
            }
        }

    /** گرادیانت تیره‌کننده روی تصویر */
    val imageScrim: Brush
        @Composable get() {
            val p = LocalIhPalette.current
            val base = if (p.isLight) Color(0xFF0B1734) else p.navy950
            // The stops keep the top clear, reach 35% alpha at 45% height and 92% at the bottom,
            // so the lower part of the image is darkest.
            return Brush.verticalGradient(
                0.0f to Color.Transparent,
                0.45f to base.copy(alpha = 0.35f),
                1.0f to base.copy(alpha = 0.92f),
            )
        }
}
