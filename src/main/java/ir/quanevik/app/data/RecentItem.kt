package ir.quanevik.app.data

import org.json.JSONObject

/**
 * یک آگهی که اخیراً دیده شده، همراه با زیرعنوان، تصویر کوچک و قیمت اختیاری؛
 * به‌صورت JSON ذخیره و بازخوانی می‌شود.
 */
data class RecentItem(
    val slug: String,
    val title: String,
    val subtitle: String?,
    val image: String?,
    val price: String?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("slug", slug)
        put("title", title)
        // Null fields are omitted rather than stored, and fromJson turns missing keys back into
        // null.
        subtitle?.let { put("subtitle", it) }
        image?.let { put("image", it) }
        price?.let { put("price", it) }
    }

    companion object {
        fun fromJson(o: JSONObject): RecentItem? {
            // optString gives an empty string for a missing key. A missing or blank slug drops the
            // entry and returns null.
            val slug = o.optString("slug").takeIf { it.isNotBlank() } ?: return null
            return RecentItem(
                slug = slug,
                // اگر عنوان خالی باشد، همان slug به‌جای آن استفاده می‌شود.
                title = o.optString("title").ifBlank { slug },
                subtitle = o.optString("subtitle").takeIf { it.isNotBlank() },
                image = o.optString("image").takeIf { it.isNotBlank() },
                price = o.optString("price").takeIf { it.isNotBlank() },
            )
        }
    }
}
