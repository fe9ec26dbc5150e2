package ir.quanevik.app.ui.screens

import androidx.compose.runtime.mutableStateMapOf

// Owner label for each listing, keyed by listing id. Backed by snapshot state, so
// anything reading a label inside composition is redrawn when that label changes.
object ListingOwners {
    private val labels = mutableStateMapOf<Int, String>()

    fun labelOf(listingId: Int): String? = labels[listingId]

    fun set(listingId: Int, label: String?) {
        // A null or blank label removes the entry, so labelOf then returns null rather than an
        // empty string.
        if (label.isNullOrBlank()) labels.remove(listingId) else labels[listingId] = label
    }
}
