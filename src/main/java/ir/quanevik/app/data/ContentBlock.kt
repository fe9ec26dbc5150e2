package ir.quanevik.app.data

/** A block of a CMS page body, as parseContent splits it. */
sealed class ContentBlock {
    data class Paragraph(val text: String) : ContentBlock()
    data class Heading(val text: String) : ContentBlock()
    data class Bullet(val text: String) : ContentBlock()
}
