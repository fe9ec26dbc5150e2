/*
 * Adapts a bump callback into a no-argument function that passes the listing's id.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.MyListing

internal class BumpAction(
    private val onBump: (Int) -> Unit,
    private val listing: MyListing
) : () -> Unit {
    override fun invoke() {
        onBump(listing.id)
    }
}
