package ir.quanevik.app.ui.screens

// ─────────────────────────── Filters data class ───────────────────────────

/**
 * Every advanced filter the user can set. See [activeCount] for how many of
 * them differ from their defaults.
 */
internal data class SearchFilters(
    val type: String? = null,
    val city: String = "",
    val district: String = "",
    val minPrice: String = "",
    val maxPrice: String = "",
    val minArea: String = "",
    val maxArea: String = "",
    val beds: Int? = null,
    val baths: Int? = null,
    val parking: Int? = null,
    val elevator: Boolean = false,
    val storage: Boolean = false,
    val balcony: Boolean = false,
    val tour: Boolean = false,
    val featured: Boolean = false,
    val sort: String = "newest",
) {
    /** How many filters are set away from their defaults. */
    val activeCount: Int
        get() = listOf(
            type != null, city.isNotBlank(), district.isNotBlank(),
            minPrice.isNotBlank(), maxPrice.isNotBlank(),
            minArea.isNotBlank(), maxArea.isNotBlank(),
            beds != null, baths != null, parking != null,
            elevator, storage, balcony, tour, featured,
            sort != "newest",
        ).count { it }
}
