package ir.quanevik.app.data

/** A browse category; [slug] identifies it. */
data class Category(
    val slug: String,
    val name: String,
    val icon: String? = null,
    val count: Int = 0,
)
