package ir.quanevik.app.ui.screens

import android.util.Log
import ir.quanevik.app.ui.components.jalaliFull
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * زمانِ خامِ سرور → جلالی.
 */
object GroupTime {
    // تاریخ و ساعت به قالب ISO، با ثانیه، کسرِ ثانیه و افستِ اختیاری.
    private val TIMESTAMP = Regex(
        "^(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2})" +
            "(?::(\\d{2}))?(?:\\.(\\d{1,9}))?\\s*(Z|z|[+-]\\d{2}:?\\d{2})?$",
    )

    /** زمانِ [raw] به میلی‌ثانیهٔ یونیکس، یا null اگر خالی یا ناخوانا باشد. */
    fun epochOf(raw: String?): Long? {
        // Null and whitespace-only input both end up as an empty string and return null without
        // logging.
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        val m = TIMESTAMP.matchEntire(s)
        // Only a string that fails the pattern is logged; the result is still null rather than an
        // exception.
        if (m == null) {
            Log.w("ChatGroupMedia", "زمانِ ناخوانا از سرور: $s")
            return null
        }
        val g = m.groupValues
        // A UTC calendar with clear() leaves no current-time fields behind, so only the parsed
        // values count.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT).apply {
            clear()
            set(
                g[1].toInt(),
                g[2].toInt() - 1,
                g[3].toInt(),
                g[4].toInt(),
                g[5].toInt(),
                g[6].toIntOrNull() ?: 0,
            )
            // ثانیهٔ کسری: فقط سه رقمِ اول، به میلی‌ثانیه.
            set(Calendar.MILLISECOND, g[7].take(3).padEnd(3, '0').toIntOrNull() ?: 0)
        }
        var ms = utc.timeInMillis
        // افستِ منطقهٔ زمانی را برمی‌گردانیم تا زمان به UTC برسد.
        val off = g[8]
        // With no offset or "Z", the time is taken as UTC.
        if (off.isNotEmpty() && !off.equals("Z", ignoreCase = true)) {
            // The sign is dropped and the colon is optional, so "+03:30" and "+0330" both give
            // hours 3 and minutes 30.
            val digits = off.drop(1).replace(":", "")
            val hours = digits.take(2).toIntOrNull() ?: 0
            val minutes = digits.drop(2).take(2).toIntOrNull() ?: 0
            val delta = hours * 3_600_000L + minutes * 60_000L
            // Local 12:00+03:30 minus 12,600,000 ms gives 08:30 UTC; a negative offset adds
            // instead.
            ms += if (off[0] == '-') delta else -delta
        }
        return ms
    }

    /**
     * Returns an empty string for blank or unparseable input.
     */
    fun jalali(raw: String?): String =
        epochOf(raw)?.let { jalaliFull(it) } ?: ""
}
