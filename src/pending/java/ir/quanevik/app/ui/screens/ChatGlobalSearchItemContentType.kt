package ir.quanevik.app.ui.screens

private class ChatGlobalSearchItemContentType(
    private val contentType: (ChatSearchHit) -> Any?,
    private val items: List<ChatSearchHit>,
) : (Int) -> Any? {
    /**
     * Maps a list index to its hit's content type, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
