package ir.quanevik.app.data

import android.util.Log

/**
 * Info pages + support contact, served by the backend. Loaded once, cached in memory.
 */
object AppContent {
    private var pages: List<ContentPage> = emptyList()
    var contact: SupportContact? = null
        private set
    private var loaded = false

    /** Returns whether any page content is available after the fetch attempt. */
    suspend fun ensureLoaded(): Boolean {
        // Skips the fetch only when pages are already held; an earlier empty result refetches on
        // every call.
        if (loaded && pages.isNotEmpty()) return true
        val res = Api.appPages()
        val b = res.body
        // On failure cached pages stay, and the result reports whether any exist.
        if (!res.ok || b == null) {
            Log.w("AppContent", "بارگذاری محتوای صفحه‌ها ناموفق بود: ${res.error}")
            return pages.isNotEmpty()
        }
        val arr = b.optJSONArray("pages")
        val fetched = mutableListOf<ContentPage>()
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr?.optJSONObject(i) ?: continue
            fetched += ContentPage(o.optString("key"), o.optString("title"), o.optString("body"))
        }
        // An empty response must not wipe content we already have in memory.
        if (fetched.isNotEmpty()) pages = fetched
        // Replaced on every successful fetch: no contact object clears it, a blank siteTitle gets
        // the fallback, and a non-positive supportUserId becomes null.
        contact = b.optJSONObject("contact")?.let {
            SupportContact(
                it.optStr("phone"),
                it.optStr("email"),
                it.optStr("website"),
                it.optString("siteTitle").ifBlank { "سایت نمونه" },
                it.optInt("supportUserId").takeIf { id -> id > 0 },
            )
        }
        loaded = true
        return pages.isNotEmpty()
    }

    fun page(key: String): ContentPage? = pages.firstOrNull { it.key == key }
}
