package ir.quanevik.app.ui.screens

private class ChatGlobalSearchItemKey(
    private val key: (ChatSearchHit) -> Any,
    private val items: List<ChatSearchHit>,
) : (Int) -> Any {
    /**
     * Maps a list index to its hit's key; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
