/*
 * Groups one theme's full colour set: navy surfaces, blue and cyan/violet accents, text tiers,
 * status colours, ad-label colours and an on-brand contrast colour.
 */
package ir.quanevik.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * isLight is the only non-colour field, and BrandGradients branches on it when reading
 * LocalIhPalette.current.
 */
data class IhPalette(
    val isLight: Boolean,

    // سطوح
    val navy950: Color,
    val navy900: Color,
    val navy800: Color,
    val navy700: Color,
    val navy600: Color,

    // آبی
    val blue700: Color,
    val blue600: Color,
    val blue500: Color,
    val blue400: Color,

    // الماسی / سایبری
    val cyan400: Color,
    val cyan300: Color,
    val violet400: Color,

    // متن
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,

    // وضعیت
    val success: Color,
    val warning: Color,
    val danger: Color,

    // برچسب‌های آگهی
    val labelUrgent: Color,
    val labelBelowMarket: Color,
    val labelNew: Color,

    /** متن/آیکون روی پس‌زمینهٔ پر آبی */
    val onBrand: Color,
)
