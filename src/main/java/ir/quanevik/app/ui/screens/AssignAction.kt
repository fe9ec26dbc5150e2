/*
 * Adapts an assign callback into a no-argument function that passes the listing's id and title.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.MyListing

internal class AssignAction(
    private val onAssign: (Int, String) -> Unit,
    private val listing: MyListing
) : () -> Unit {
    override fun invoke() {
        onAssign(listing.id, listing.title)
    }
}
