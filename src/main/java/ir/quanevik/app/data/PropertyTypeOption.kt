package ir.quanevik.app.data

/** گزینهٔ دسته‌بندی (PropertyType). */
data class PropertyTypeOption(
    val slug: String,
    val name: String
)
