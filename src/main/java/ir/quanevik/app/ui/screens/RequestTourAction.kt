/*
 * Adapts a tour-request callback into a no-argument function that passes the listing's id.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.MyListing

internal class RequestTourAction(
    private val onRequestTour: (Int) -> Unit,
    private val listing: MyListing
) : () -> Unit {
    override fun invoke() {
        onRequestTour(listing.id)
    }
}
