/*
 * Adapts an edit callback into a no-argument function that passes the listing's id.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.MyListing

internal class EditAction(
    private val onEdit: (Int) -> Unit,
    private val listing: MyListing
) : () -> Unit {
    override fun invoke() {
        onEdit(listing.id)
    }
}
