package ir.quanevik.app.ui.screens

/**
 * Returns null for every item, so no item gets its own key.
 */
private object ChatGlobalSearchDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
