/*
 * Holds one map listing's fields; bedrooms, built area and cover image may be null.
 */
package ir.quanevik.app.ui.screens

data class MapPoint(
    val slug: String, val title: String, val priceLines: List<String>, val bedrooms: Int?,
    val areaBuilt: Int?, val coverImage: String?, val has360: Boolean,
)
