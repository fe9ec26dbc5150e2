package ir.quanevik.app.ui.screens

/**
 * Ignores its argument and always returns null, even for null items.
 */
object PackagesItemNullKey : (Any?) -> Void? {
    override fun invoke(it : Any?) : Void? {
        return null
    }
}
