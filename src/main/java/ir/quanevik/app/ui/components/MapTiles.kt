/*
 * Builds tile image URLs by substituting z, x and y into a shared template that set() can swap at
 * runtime.
 */
package ir.quanevik.app.ui.components

/** منبع موزاییک (Tile) نقشه. */
object MapTiles {
    private const val DEFAULT = "https://memaps.ir/hot/{z}/{x}/{y}.png"

    /**
     * Volatile, so a template set on one thread is visible to threads building tile URLs.
     */
    @Volatile var template: String = DEFAULT

    /** قالب نامعتبر به پیش‌فرض برمی‌گردد. */
    fun set(url: String?) {
        template = if (!url.isNullOrBlank() && "{z}" in url && "{x}" in url && "{y}" in url) url else DEFAULT
    }

    /**
     * For example, with the default template, (12, 2630, 1620) gives .../hot/12/2630/1620.png.
     */
    fun url(z: Int, x: Int, y: Int): String =
        template.replace("{z}", z.toString())
            .replace("{x}", x.toString())
            .replace("{y}", y.toString())
}
