package ir.quanevik.app.ui.screens

/**
 * index must lie within items, or the list access throws IndexOutOfBoundsException.
 */
class MyListingsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
