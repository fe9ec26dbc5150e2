/*
 * Holds one review for display: a rating, the author name, and optional text and date.
 */
package ir.quanevik.app.ui.screens

data class ReviewItem(
    val id: Int,
    val rating: Int,
    val text: String?,
    val authorName: String,
    val dateText: String?
)
