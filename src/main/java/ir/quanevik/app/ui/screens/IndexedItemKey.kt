/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package ir.quanevik.app.ui.screens

private class IndexedItemKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
