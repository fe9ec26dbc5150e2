package ir.quanevik.app.ui.screens

// Maps a list index to the key of the item at that index.
class SavedSearchesItemKey(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? { return key(items[index]) }
}
