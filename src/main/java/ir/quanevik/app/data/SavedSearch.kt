package ir.quanevik.app.data

/** A saved search with its count of new matches. */
data class SavedSearch(val id: Int, val name: String, val params: String, val newCount: Int)
