/*
 * Adapts a per-item content-type lambda into a lookup by index over a fixed list.
 */
package ir.quanevik.app.ui.screens

private class IndexedItemContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
