package ir.quanevik.app.ui.screens

/**
 * key receives the element at index, never the index itself.
 */
class PackagesItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
