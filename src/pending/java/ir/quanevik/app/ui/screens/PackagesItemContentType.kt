package ir.quanevik.app.ui.screens

/**
 * contentType receives the element at index, which must be in range.
 */
class PackagesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
