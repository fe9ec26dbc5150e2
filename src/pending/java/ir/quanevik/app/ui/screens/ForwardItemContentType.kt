package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Conversation

// Resolves the lazy list content type of the item at an index.
class ForwardItemContentType(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    /**
     * index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
