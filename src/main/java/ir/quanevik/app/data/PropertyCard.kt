/*
 * Holds one property card as a value: price shown as ready text lines or flagged as contact-only
 * with no figure, while room counts, area, place, image and badges are optional.
 */
package ir.quanevik.app.data

data class PropertyCard(
    val id: Int,
    val slug: String,
    val title: String,
    val dealType: String,
    val priceLines: List<String>,    // سطرهای قیمت کارت
    val priceIsContact: Boolean,     // «توافقی / تماس بگیرید» بدون رقم
    val bedrooms: Int? = null,
    val bathrooms: Int? = null,
    val areaBuilt: Int? = null,
    val city: String? = null,
    val district: String? = null,
    val coverImage: String? = null,
    val has360: Boolean = false,
    val featured: Boolean = false,
    val label: String? = null,
    val labelText: String? = null
)
