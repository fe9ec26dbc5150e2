/*
 * Pairs each media-tab mode's API string with its Persian display label.
 */
package ir.quanevik.app.ui.screens

/** مُدهای تب رسانه. */
enum class GroupMediaKind(val api: String, val label: String) {
    Media("media", "رسانه"),
    Files("files", "فایل‌ها"),
    Links("links", "لینک‌ها"),
}
