package ir.quanevik.app.ui.components

import android.icu.text.SimpleDateFormat
import android.icu.util.ULocale
import android.util.Log

import java.util.Date

private const val TAG = "PersianDate"

/**
 * The calendar keyword makes ICU format with Persian months and years; the locale is built on
 * first use.
 */
private val faPersian: ULocale by lazy { ULocale("fa_IR@calendar=persian") }

/**
 * قالب‌بندی تاریخ با تقویم شمسی و ارقام فارسی.
 * در صورت خطا به رشتهٔ خالی برمی‌گردد.
 */
private fun format(pattern: String, millis: Long): String = try {
    fa(SimpleDateFormat(pattern, faPersian).format(Date(millis)))
} catch (e: Exception) {
    // On any formatting failure this logs and returns an empty string, so callers must handle
    // blank text.
    Log.w(TAG, "قالب‌بندی تاریخ شمسی شکست خورد (الگو=$pattern)", e)
    ""
}

/** «d MMMM» مثل «۳۱ فروردین». */
@Suppress("unused")
fun jalaliDayMonth(millis: Long): String = format("d MMMM", millis)

/** «d MMMM y» مثل «۳۱ فروردین ۱۴۰۴». */
fun jalaliFull(millis: Long): String = format("d MMMM y", millis)

/** «EEEE» مثل «دوشنبه». */
@Suppress("unused")
fun jalaliWeekday(millis: Long): String = format("EEEE", millis)
