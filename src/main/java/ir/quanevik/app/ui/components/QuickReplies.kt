package ir.quanevik.app.ui.components

import android.content.Context

import ir.quanevik.app.data.AppPrefs

/**
 * متن‌های پاسخ سریع گفت‌وگو. فهرست ذخیره‌شده در AppPrefs خوانده می‌شود
 * و اگر نبود یا خالی بود، پیش‌فرض‌ها برگردانده می‌شوند.
 */
object QuickReplies {
    private const val KEY = "quick_replies"

    val defaults: List<String> = listOf(
        "سلام، الان تماس می‌گیرم.",
        "این ملک متأسفانه فروخته شد.",
        "بله موجود است، کی می‌توانید بازدید کنید؟",
        "لطفاً شمارهٔ تماستان را بفرستید.",
        "عکس‌های بیشتر را همین‌جا می‌فرستم.",
        "قیمت قابل مذاکره است.",
    )

    fun load(context: Context): List<String> {
        val saved = AppPrefs.getString(context, KEY)
        if (saved == null) return defaults
        // Lines are trimmed and blank ones dropped, and if nothing remains the defaults come back.
        // For example, " a\n\n b " loads as [a, b].
        return saved.split("\n").map(String::trim).filter(String::isNotEmpty).ifEmpty { defaults }
    }

    fun save(context: Context, items: List<String>) {
        // Newline is the separator, so an item that contains one loads back as several items.
        AppPrefs.setString(context, KEY, items.joinToString("\n"))
    }
}
