/*
 * Maps a tapped image URL to its position in imageUrls and hands that index to setViewerAt; a URL
 * not in the list yields -1.
 */
package ir.quanevik.app.ui.screens

class ImageViewerAction(private val imageUrls: List<String>, private val viewerAt: androidx.compose.runtime.MutableState<Int?>) : Function1<String, Unit> {
    public override fun invoke(url: String) {
            setViewerAt(viewerAt, imageUrls.indexOf(url))
    }
}
