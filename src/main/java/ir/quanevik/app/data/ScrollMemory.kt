package ir.quanevik.app.data

/**
 * Remembers each screen's scroll position in memory, keyed by screen.
 * Stores (firstVisibleItemIndex, scrollOffset) per key; lost on process death.
 */
object ScrollMemory {
    /**
     * These string keys are arbitrary, but two screens sharing one key would overwrite each
     * other's position.
     */
    const val LEADS = "leads"
    const val SAVED_SEARCHES = "saved_searches"
    const val NOTIFICATIONS = "notifications"
    const val MY_LISTINGS = "my_listings"
    const val SEARCH = "search"
    const val SEARCH_SAVED = "search_saved"

    private val positions = HashMap<String, Pair<Int, Int>>()

    /** Saved (index, offset) for [key], or null if none. */
    fun get(key: String): Pair<Int, Int>? = positions[key]

    /** Save [index]/[offset]; clears the entry when neither is positive. */
    fun set(key: String, index: Int, offset: Int) {
        // (0, 0) is the top of the list, so it is dropped instead of stored, and get then returns
        // null. Negative values are treated the same way.
        if (index <= 0 && offset <= 0) positions.remove(key)
        else positions[key] = index to offset
    }

    /** Forget the saved position for [key]. */
    fun forget(key: String) { positions.remove(key) }
}
