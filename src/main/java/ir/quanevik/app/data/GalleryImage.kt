package ir.quanevik.app.data

/** A photo of the listing form's gallery: [id] once the server has it, [url] as it is saved, [absoluteUrl] to show it. */
data class GalleryImage(val id: Int?, val url: String, val absoluteUrl: String)
