package ir.quanevik.app.ui.components

/** کادر نقشه همراه با بزرگنمایی، قابل تبدیل به رشتهٔ پرس‌وجو. */
data class MapBounds(
    val south: Double,
    val west: Double,
    val north: Double,
    val east: Double,
    val zoom: Int,
) {
    /**
     * The query is built without URL encoding, for example "bbox=35.6,51.3,35.8,51.5&zoom=12".
     */
    fun toQuery() = "bbox=$south,$west,$north,$east&zoom=$zoom"
}
