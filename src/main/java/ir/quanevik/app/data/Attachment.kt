/*
 * Plain value holding an attachment link with an optional title.
 */
package ir.quanevik.app.data

data class Attachment(
    val title: String?,
    val url: String,
)
