/*
 * Adapts an open callback into a no-argument function that passes the listing's slug.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.MyListing

internal class OpenAction(
    private val onOpen: (String) -> Unit,
    private val listing: MyListing
) : () -> Unit {
    override fun invoke() {
        onOpen(listing.slug)
    }
}
