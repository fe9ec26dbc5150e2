package ir.quanevik.app.data

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

private const val FILE = "iranihouse_ui"

private const val TAG = "UiPrefs"

/** حداکثر عبارت‌های ذخیره‌شده در تاریخچهٔ جستجو. */
private const val MAX_QUERIES = 10

/**
 * ترجیحاتِ کوچکِ رابط: آخرین فیلترهای جستجو و تاریخچهٔ عبارت‌های جستجو.
 */
object UiPrefs {

    private const val KEY_FILTERS = "last_search_filters"
    private const val KEY_QUERIES = "search_history"

    private fun store(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** عبارت‌های اخیرِ جستجو، تازه‌ترین اول. */
    fun searchHistory(context: Context): List<String> {
        val raw = store(context).getString(KEY_QUERIES, null) ?: return emptyList()
        // Unparseable history reads as empty, so the next rememberQuery overwrites it.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                arr.optString(i).trim().takeIf { it.isNotEmpty() && it != "null" }
            }
        } catch (e: Exception) {
            Log.w(TAG, "تاریخچه\u0654 جستجو خوانده نشد", e)
            emptyList()
        }
    }

    /** ثبتِ عبارتِ جستجو، تا ۱۰ مورد، بدونِ تکرار (تازه‌ترین اول). */
    fun rememberQuery(context: Context, raw: String) {
        val q = raw.trim()
        if (q.isEmpty()) return
        try {
            // The new query goes first and any earlier copy that differs only in case is dropped,
            // so the latest spelling wins. take keeps the 10 newest; adding an 11th drops the
            // oldest.
            val updated = (listOf(q) + searchHistory(context).filterNot { it.equals(q, ignoreCase = true) })
                .take(MAX_QUERIES)
            writeHistory(context, updated)
        } catch (e: Exception) {
            Log.w(TAG, "ثبت عبارت جستجو شکست خورد: $q", e)
        }
    }

    /** حذفِ تک‌عبارت از تاریخچه. */
    fun forgetQuery(context: Context, q: String) {
        // Matching trims the argument and ignores case, like rememberQuery.
        writeHistory(context, searchHistory(context).filterNot { it.equals(q.trim(), ignoreCase = true) })
    }

    fun clearSearchHistory(context: Context) {
        store(context).edit().remove(KEY_QUERIES).apply()
    }

    private fun writeHistory(context: Context, items: List<String>) {
        val arr = JSONArray()
        items.forEach { arr.put(it) }
        store(context).edit().putString(KEY_QUERIES, arr.toString()).apply()
    }

    /**
     * آخرین فیلترهای جستجو، یا null اگر چیزی ذخیره نشده یا JSON خراب باشد؛
     * خرابی لاگ می‌شود.
     */
    fun lastSearchFilters(context: Context): JSONObject? {
        val raw = store(context).getString(KEY_FILTERS, null) ?: return null
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            Log.w(TAG, "فیلترهای ذخیره\u200cشده خوانده نشد؛ از صفر شروع می\u200cکنیم", e)
            null
        }
    }

    /** ذخیرهٔ فیلترهای جستجو. null → فراموش. */
    fun setLastSearchFilters(context: Context, json: JSONObject?) {
        val editor = store(context).edit()
        // null removes the key rather than storing a string, so lastSearchFilters returns null.
        if (json == null) editor.remove(KEY_FILTERS) else editor.putString(KEY_FILTERS, json.toString())
        editor.apply()
    }
}
