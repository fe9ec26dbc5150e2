package ir.quanevik.app.ui.components

import ir.quanevik.app.data.PropertyCard

import java.util.LinkedHashMap

/**
 * حافظهٔ کوتاهِ کارت‌های ملک بر اساس slug؛ با گذشتن از ۴۰ مورد کامل پاک می‌شود.
 */
internal object PropertyLinkCache {
    private val map = LinkedHashMap<String, PropertyCard>()

    fun get(slug: String): PropertyCard? = map[slug]

    fun put(slug: String, card: PropertyCard) {
        // With more than 40 entries, the next put empties the whole map before inserting, so the
        // map never holds more than 41.
        if (map.size > 40) map.clear()
        map[slug] = card
    }
}
