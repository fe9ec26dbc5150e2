package ir.quanevik.app.data

/** Listing taxonomy: deal and property types, labels, field rules and amenities. */
data class Taxonomy(
    val dealTypes: List<Option>,
    val propertyTypes: List<PropertyTypeOption>,
    val labels: List<Option>,
    val documentTypes: List<String>,
    val directions: List<String>,
    val landUses: List<String>,
    val provinces: List<String>,
    val commercialTypes: Set<String>,
    val landTypes: Set<String>,
    val typeFields: Map<String, Set<String>>,
    val amenityGroups: List<AmenityGroup>,
) {
    /** Display name of a property-type slug, or null if unknown. */
    fun typeName(slug: String?): String? =
        propertyTypes.firstOrNull { it.slug == slug }?.name

    /** Label of a deal-type value, falling back to the value itself. */
    fun dealLabel(value: String): String =
        dealTypes.firstOrNull { it.value == value }?.label ?: value

    /** Whether the type is commercial. */
    fun isCommercial(slug: String?): Boolean = slug != null && slug in commercialTypes

    /** Whether the type is land-like. */
    fun isLand(slug: String?): Boolean = slug != null && slug in landTypes

    /** Whether [field] is relevant for [typeSlug] (unknown types show everything). */
    fun showField(typeSlug: String?, field: String): Boolean {
        // With no type chosen yet, every field is shown.
        if (typeSlug == null) return true
        // A type missing from typeFields also shows every field. Only listed types restrict.
        val set = typeFields[typeSlug] ?: return true
        // Matching is exact and case-sensitive. A listed type with an empty set hides every field.
        return field in set
    }

    /** Label of an amenity slug, falling back to the slug itself. */
    fun amenityLabel(slug: String): String = amenityGroups.flatMap { it.items }
        .firstOrNull { it.slug == slug }?.label ?: slug
}

/** A value the server knows with the label shown for it (deal types, labels). */
data class Option(val value: String, val label: String)

/** One amenity a listing can have, by its slug. */
data class AmenityItem(val slug: String, val label: String)

/** Amenities shown together under [category]. */
data class AmenityGroup(val category: String, val items: List<AmenityItem>)
