/*
 * Sets the app's text styles. A FontFamily is built from three font resources. A Material 3
 * Typography then takes each default style and changes only its font family.
 */
package ir.quanevik.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import ir.quanevik.app.R

/** The app's Persian typeface; weights without a file of their own are synthesised. */
val vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

/** Material's default type scale, every style set in [vazirmatn]. */
val appTypography: Typography = Typography().run {
    // Typography() inside run supplies the defaults, so each copy keeps Material's size, weight,
    // line height and spacing and swaps only fontFamily; a style left out of this list would keep
    // the default family.
    Typography(
        displayLarge = displayLarge.copy(fontFamily = vazirmatn),
        displayMedium = displayMedium.copy(fontFamily = vazirmatn),
        displaySmall = displaySmall.copy(fontFamily = vazirmatn),
        headlineLarge = headlineLarge.copy(fontFamily = vazirmatn),
        headlineMedium = headlineMedium.copy(fontFamily = vazirmatn),
        headlineSmall = headlineSmall.copy(fontFamily = vazirmatn),
        titleLarge = titleLarge.copy(fontFamily = vazirmatn),
        titleMedium = titleMedium.copy(fontFamily = vazirmatn),
        titleSmall = titleSmall.copy(fontFamily = vazirmatn),
        bodyLarge = bodyLarge.copy(fontFamily = vazirmatn),
        bodyMedium = bodyMedium.copy(fontFamily = vazirmatn),
        bodySmall = bodySmall.copy(fontFamily = vazirmatn),
        labelLarge = labelLarge.copy(fontFamily = vazirmatn),
        labelMedium = labelMedium.copy(fontFamily = vazirmatn),
        labelSmall = labelSmall.copy(fontFamily = vazirmatn),
    )
}
