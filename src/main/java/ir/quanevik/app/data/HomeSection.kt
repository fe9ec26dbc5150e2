package ir.quanevik.app.data

/** One block of the home feed; Repository maps the server's `type` to a subclass. */
sealed class HomeSection {
    abstract val id: String

    data class Hero(override val id: String, val title: String, val subtitle: String) : HomeSection()

    data class Stats(override val id: String, val title: String, val items: List<StatItem>) : HomeSection()

    data class Categories(override val id: String, val title: String, val items: List<Category>) : HomeSection()

    /** [kind] keeps the server type ("latest" or "featured"). */
    data class Properties(
        override val id: String,
        val kind: String,
        val title: String,
        val items: List<PropertyCard>,
    ) : HomeSection()

    data class Cta(override val id: String, val title: String, val subtitle: String, val buttonText: String) : HomeSection()
}
