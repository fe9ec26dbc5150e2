package ir.quanevik.app.ui.screens

// Default content type for the forward list items: none.
object ForwardItemNoKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
