package ir.quanevik.app.ui.screens

// Default content type for list items: none.
object SavedSearchesNoContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
