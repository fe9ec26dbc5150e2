package ir.quanevik.app.ui.screens

// Maps a list index to the content type of the item at that index.
class SavedSearchesContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
