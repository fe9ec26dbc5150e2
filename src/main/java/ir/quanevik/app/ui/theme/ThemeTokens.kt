package ir.quanevik.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Lower-case token accessors, the names most screens import. They sit in their own file because
// navy950 and Navy950 both compile to getNavy950() on the JVM.
val navy950: Color @Composable get() = LocalIhPalette.current.navy950
val navy900: Color @Composable get() = LocalIhPalette.current.navy900
val navy800: Color @Composable get() = LocalIhPalette.current.navy800
val navy700: Color @Composable get() = LocalIhPalette.current.navy700
val blue600: Color @Composable get() = LocalIhPalette.current.blue600
val blue500: Color @Composable get() = LocalIhPalette.current.blue500
val blue400: Color @Composable get() = LocalIhPalette.current.blue400
val cyan400: Color @Composable get() = LocalIhPalette.current.cyan400
val cyan300: Color @Composable get() = LocalIhPalette.current.cyan300
val violet400: Color @Composable get() = LocalIhPalette.current.violet400
val textPrimary: Color @Composable get() = LocalIhPalette.current.textPrimary
val textSecondary: Color @Composable get() = LocalIhPalette.current.textSecondary
val textMuted: Color @Composable get() = LocalIhPalette.current.textMuted
val successGreen: Color @Composable get() = LocalIhPalette.current.success
val warningAmber: Color @Composable get() = LocalIhPalette.current.warning
val dangerRose: Color @Composable get() = LocalIhPalette.current.danger
val labelUrgent: Color @Composable get() = LocalIhPalette.current.labelUrgent
val labelBelowMarket: Color @Composable get() = LocalIhPalette.current.labelBelowMarket
val labelNew: Color @Composable get() = LocalIhPalette.current.labelNew
val onBrand: Color @Composable get() = LocalIhPalette.current.onBrand

// Tokens the wallet and collaborations screens name, on the nearest project token.
val emeraldSoft: Color @Composable get() = successGreen
val Glass: Color @Composable get() = navy800
val GlassBorder: Color @Composable get() = navy700
val IndigoPrimary: Color @Composable get() = blue500
val heroSky: Color @Composable get() = cyan400
val heroAmber: Color @Composable get() = warningAmber
val heroEmerald: Color @Composable get() = successGreen
val AmberGold: Color @Composable get() = LocalIhPalette.current.warning

// Tokens the support desk names, on the nearest project token.
object AppColors { val gold: Color @Composable get() = warningAmber; val goldDark: Color @Composable get() = warningAmber }
object DesignColors { val Good: Color @Composable get() = successGreen; val Purple: Color @Composable get() = violet400; val Cyan: Color @Composable get() = cyan400 }
// The ink of the support profile's white cards: the light palette's, so it reads in both themes.
val Ink: Color @Composable get() = lightPalette.textPrimary
val Ink3: Color @Composable get() = lightPalette.textSecondary
val Ink4: Color @Composable get() = lightPalette.textMuted
val SUCCESS: Color @Composable get() = successGreen
val ERROR: Color @Composable get() = dangerRose
