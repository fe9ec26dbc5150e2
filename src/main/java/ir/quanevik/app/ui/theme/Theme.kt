/*
 * Wraps app content in a Material 3 theme built from one of two brand palettes, with right-to-left
 * layout and a default text style. Pelak724Theme turns a ThemeMode into a dark flag and picks
 * darkPalette or lightPalette. It passes that palette to schemeFor for the Material color roles,
 * and also exposes it through LocalIhPalette. Screens can therefore read either the Material roles
 * or the raw palette colors and get the same choice.
 */
package ir.quanevik.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Rounded corner sizes for the app's shapes, from extra small to extra large. */
private val BrandShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/**
 * Maps palette colors onto Material color roles. It picks the light or dark builder from the
 * palette's own isLight flag, not from the resolved theme mode. Roles not listed keep each
 * builder's defaults.
 */
private fun schemeFor(p: IhPalette): ColorScheme =
    if (p.isLight) {
        // The light scheme uses blue400 for primaryContainer and puts white on both
        // primaryContainer and secondary.
        lightColorScheme(
            primary = p.blue500,
            onPrimary = p.onBrand,
            primaryContainer = p.blue400,
            onPrimaryContainer = Color.White,
            secondary = p.cyan400,
            onSecondary = Color.White,
            secondaryContainer = p.navy700,
            onSecondaryContainer = p.textPrimary,
            tertiary = p.violet400,
            onTertiary = Color.White,
            background = p.navy950,
            onBackground = p.textPrimary,
            surface = p.navy900,
            onSurface = p.textPrimary,
            surfaceVariant = p.navy800,
            onSurfaceVariant = p.textSecondary,
            error = p.danger,
            onError = Color.White,
            outline = p.navy600,
            outlineVariant = p.navy700,
        )
    } else {
        // The dark scheme uses blue600 for primaryContainer with textPrimary on it, and navy950 on
        // secondary. The other roles match the light branch.
        darkColorScheme(
            primary = p.blue500,
            onPrimary = p.onBrand,
            primaryContainer = p.blue600,
            onPrimaryContainer = p.textPrimary,
            secondary = p.cyan400,
            onSecondary = p.navy950,
            secondaryContainer = p.navy700,
            onSecondaryContainer = p.textPrimary,
            tertiary = p.violet400,
            onTertiary = Color.White,
            background = p.navy950,
            onBackground = p.textPrimary,
            surface = p.navy900,
            onSurface = p.textPrimary,
            surfaceVariant = p.navy800,
            onSurfaceVariant = p.textSecondary,
            error = p.danger,
            onError = Color.White,
            outline = p.navy600,
            outlineVariant = p.navy700,
        )
    }

/**
 * App theme: Material 3 color scheme + [IhPalette] + RTL layout direction +
 * Persian typography. Dark and light follow the given [ThemeMode].
 */
@Composable
fun Pelak724Theme(themeMode: ThemeMode = ThemeMode.Dark, content: @Composable () -> Unit) {
    // Only System asks the device. Light and Dark ignore the device setting.
    val dark = when (themeMode) {
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        ThemeMode.System -> isSystemInDarkTheme()
    }
    // The palette is chosen once, so the color scheme and LocalIhPalette always come from the same
    // palette.
    val palette = if (dark) darkPalette else lightPalette
    MaterialTheme(
        colorScheme = schemeFor(palette),
        shapes = BrandShapes,
        typography = appTypography,
    ) {
        // These locals are provided inside MaterialTheme, so they override any it sets for
        // content. Layout is forced to RTL whatever the device locale. Unstyled text defaults to
        // the vazirmatn font in textPrimary.
        CompositionLocalProvider(
            LocalIhPalette provides palette,
            LocalLayoutDirection provides LayoutDirection.Rtl,
            LocalTextStyle provides TextStyle(
                color = palette.textPrimary,
                fontFamily = vazirmatn,
            ),
            content = content,
        )
    }
}
