/*
 * Holds two fixed color palettes, a dark one and a light one, as IhPalette values, and publishes
 * the active one through a static composition local that defaults to the dark palette. The getter
 * properties at the bottom each read one token from the palette supplied by the nearest provider.
 * UI code therefore names a color role instead of a hex value, and it retints when the provider
 * changes. Every getter is @Composable, so the tokens can only be read during composition. The
 * token names follow the dark theme, so in the light palette the navy fields hold near-white
 * surface colors.
 */
package ir.quanevik.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Dark palette: deep navy surfaces with blue primary accents. */
val darkPalette = IhPalette(
    isLight = false,
    navy950 = Color(0xFF050A18),
    navy900 = Color(0xFF080F22),
    navy800 = Color(0xFF0D162E),
    navy700 = Color(0xFF13203F),
    navy600 = Color(0xFF1B2B52),
    blue700 = Color(0xFF1231B8),
    blue600 = Color(0xFF1B4DE0),
    blue500 = Color(0xFF2E6BFF),
    blue400 = Color(0xFF5A8CFF),
    cyan400 = Color(0xFF35E0F5),
    cyan300 = Color(0xFF6FEBFA),
    violet400 = Color(0xFF7C5CFF),
    textPrimary = Color(0xFFEEF4FF),
    textSecondary = Color(0xFF9DB0D6),
    textMuted = Color(0xFF6B7FA8),
    success = Color(0xFF2FD98A),
    warning = Color(0xFFFFB020),
    danger = Color(0xFFFF4D6D),
    labelUrgent = Color(0xFFFF4D6D),
    labelBelowMarket = Color(0xFF2FD98A),
    labelNew = Color(0xFF35E0F5),
    onBrand = Color.White
)

/** Light theme — soft cool whites and crisp blue accents. */
val lightPalette = IhPalette(
    isLight = true,
    navy950 = Color(0xFFF4F7FD),
    navy900 = Color(0xFFFFFFFF),
    navy800 = Color(0xFFF7F9FE),
    navy700 = Color(0xFFEDF2FB),
    navy600 = Color(0xFFD7E0F2),
    blue700 = Color(0xFF12309F),
    blue600 = Color(0xFF1B4DE0),
    blue500 = Color(0xFF2361E8),
    blue400 = Color(0xFF4B82F5),
    cyan400 = Color(0xFF0A8FA8),
    cyan300 = Color(0xFF0E7C91),
    violet400 = Color(0xFF6141D8),
    textPrimary = Color(0xFF0B1734),
    textSecondary = Color(0xFF44577C),
    textMuted = Color(0xFF6C7E9F),
    success = Color(0xFF0E9A5C),
    warning = Color(0xFFAE6A00),
    danger = Color(0xFFD91E45),
    labelUrgent = Color(0xFFD91E45),
    labelBelowMarket = Color(0xFF0E9A5C),
    labelNew = Color(0xFF0A8FA8),
    onBrand = Color.White
)

/**
 * Falls back to darkPalette when no provider is above the caller. Because the local is static,
 * providing a different palette recomposes the whole subtree under the provider rather than only
 * the readers.
 */
val LocalIhPalette = staticCompositionLocalOf { darkPalette }

// Token accessors — read from the active palette, so they retint with the theme.
val Navy950: Color @Composable get() = LocalIhPalette.current.navy950
/**
 * In the light palette this is pure white, while Navy950 there is a faintly tinted white, so the
 * two surface layers still differ.
 */
val Navy900: Color @Composable get() = LocalIhPalette.current.navy900
val Navy800: Color @Composable get() = LocalIhPalette.current.navy800
val Navy700: Color @Composable get() = LocalIhPalette.current.navy700
val Navy600: Color @Composable get() = LocalIhPalette.current.navy600
val Blue700: Color @Composable get() = LocalIhPalette.current.blue700
val Blue600: Color @Composable get() = LocalIhPalette.current.blue600
val Blue500: Color @Composable get() = LocalIhPalette.current.blue500
val Blue400: Color @Composable get() = LocalIhPalette.current.blue400
val Cyan400: Color @Composable get() = LocalIhPalette.current.cyan400
val Cyan300: Color @Composable get() = LocalIhPalette.current.cyan300
val Violet400: Color @Composable get() = LocalIhPalette.current.violet400
val TextPrimary: Color @Composable get() = LocalIhPalette.current.textPrimary
val TextSecondary: Color @Composable get() = LocalIhPalette.current.textSecondary
val TextMuted: Color @Composable get() = LocalIhPalette.current.textMuted
val SuccessGreen: Color @Composable get() = LocalIhPalette.current.success
val WarningAmber: Color @Composable get() = LocalIhPalette.current.warning
val DangerRose: Color @Composable get() = LocalIhPalette.current.danger
/**
 * LabelUrgent, LabelBelowMarket and LabelNew hold the same values as danger, success and cyan400
 * in both palettes. They are separate fields, though, so changing one of those colors leaves the
 * matching label unchanged.
 */
val LabelUrgent: Color @Composable get() = LocalIhPalette.current.labelUrgent
val LabelBelowMarket: Color @Composable get() = LocalIhPalette.current.labelBelowMarket
val LabelNew: Color @Composable get() = LocalIhPalette.current.labelNew
/**
 * This is white in both palettes, so unlike the other tokens it does not change when the theme
 * changes.
 */
val OnBrand: Color @Composable get() = LocalIhPalette.current.onBrand
/**
 * This is true only when the provided palette was built with isLight set; with no provider, the
 * dark default makes it false.
 */
val isLightTheme: Boolean @Composable get() = LocalIhPalette.current.isLight
