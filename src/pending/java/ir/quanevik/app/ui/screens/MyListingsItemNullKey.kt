package ir.quanevik.app.ui.screens

/**
 * Ignores its argument and always returns null, whatever the item is.
 */
object MyListingsItemNullKey : (Any?) -> Void? {
    override fun invoke(it : Any?) : Void? {
        return null
    }
}
