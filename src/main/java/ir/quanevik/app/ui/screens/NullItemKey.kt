/*
 * Key function that ignores its argument and returns null for every item.
 */
package ir.quanevik.app.ui.screens

private object NullItemKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
