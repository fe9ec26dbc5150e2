/*
 * Keeps small app settings in one private SharedPreferences file. It holds typed bool and string
 * values, a most-recent-first list of visited items stored as a JSON array, per-slug notes, and a
 * comma-joined compare list. Every method reopens the store through the application context, so
 * callers may pass any Context. Writes use apply, so they are queued and not confirmed.
 */
package ir.quanevik.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

private const val FILE = "iranihouse_prefs"

private const val TAG = "AppPrefs"

private const val MAX_RECENT = 40

object AppPrefs {

    private const val KEY_COMPARE = "compare_slugs"
    const val COMPARE_LIMIT = 3

    /**
     * The store is opened from the application context rather than the caller's context.
     */
    private fun store(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun getBool(context: Context, key: String, default: Boolean): Boolean =
        store(context).getBoolean(key, default)

    fun setBool(context: Context, key: String, value: Boolean) =
        store(context).edit().putBoolean(key, value).apply()

    /**
     * A stored blank string reads as null. This matches setString, which removes the key instead
     * of saving a blank value.
     */
    fun getString(context: Context, key: String): String? =
        store(context).getString(key, null)?.takeIf { it.isNotBlank() }

    fun setString(context: Context, key: String, value: String?) {
        val e = store(context).edit()
        if (value.isNullOrBlank()) e.remove(key) else e.putString(key, value)
        e.apply()
    }

    /**
     * Moves the item to the front. An older entry with the same slug is dropped first, so each
     * slug appears at most once, and the list is cut to MAX_RECENT (40). A failure is only logged.
     */
    fun recordVisit(context: Context, item: RecentItem) {
        if (item.slug.isBlank()) return
        try {
            val old = recentVisits(context).filterNot { it.slug == item.slug }
            val merged = (listOf(item) + old).take(MAX_RECENT)
            val arr = JSONArray()
            for (it in merged) arr.put(it.toJson())
            store(context).edit().putString("recent_views", arr.toString()).apply()
        } catch (e: Exception) {
            Log.w(TAG, "ثبت بازدید اخیر شکست خورد: ${item.slug}", e)
        }
    }

    fun recentVisits(context: Context): List<RecentItem> {
        // A missing key gives an empty list. Array entries that are not JSON objects are skipped,
        // and unparsable JSON is logged and treated as empty.
        val raw = store(context).getString("recent_views", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { RecentItem.fromJson(it) } }
        } catch (e: Exception) {
            Log.w(TAG, "خواندن بازدیدهای اخیر شکست خورد", e)
            emptyList()
        }
    }

    fun clearRecentVisits(context: Context) {
        store(context).edit().remove("recent_views").apply()
    }

    /**
     * Each note has its own key, note_ plus the slug, and saving a blank note deletes that key.
     */
    fun noteFor(context: Context, slug: String): String? = getString(context, "note_$slug")

    fun setNote(context: Context, slug: String, note: String?) = setString(context, "note_$slug", note)

    /**
     * A missing key or blank pieces between commas give no entries.
     */
    fun compareList(context: Context): List<String> =
        getString(context, KEY_COMPARE)?.split(",")?.filter { it.isNotBlank() } ?: emptyList()

    /**
     * Removes the slug if it is present, or else appends it and keeps the last COMPARE_LIMIT
     * entries. For example, [a,b,c] toggled with d gives [b,c,d]. It returns whether the slug is
     * now listed, and an empty result removes the key.
     */
    fun toggleCompare(context: Context, slug: String): Boolean {
        val cur = compareList(context)
        val next = if (slug in cur) cur - slug else (cur + slug).takeLast(COMPARE_LIMIT)   // نگه داشتن آخرین‌ها
        setString(context, KEY_COMPARE, next.joinToString(","))
        return slug in next
    }

    fun clearCompare(context: Context) = setString(context, KEY_COMPARE, null)

    // کلیدها
    const val KEY_THEME = "theme_mode"
    const val KEY_PERSIAN_DIGITS = "persian_digits"
    const val KEY_CITY = "default_city"
    const val KEY_PUSH_ENABLED = "push_enabled"
    const val KEY_APP_LOCK = "app_lock_enabled"
    const val KEY_NOTIF_ASKED = "notif_permission_asked"
}
