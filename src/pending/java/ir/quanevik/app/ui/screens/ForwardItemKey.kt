package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Conversation

// Resolves the lazy list key of the item at an index.
class ForwardItemKey(
    private val key: (Conversation) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    /**
     * index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
