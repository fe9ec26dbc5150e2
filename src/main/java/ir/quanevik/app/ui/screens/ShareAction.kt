/*
 * Adapts a share callback into a no-argument function that passes the listing's id and title.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.MyListing

internal class ShareAction(
    private val onShare: (Int, String) -> Unit,
    private val listing: MyListing
) : () -> Unit {
    override fun invoke() {
        onShare(listing.id, listing.title)
    }
}
