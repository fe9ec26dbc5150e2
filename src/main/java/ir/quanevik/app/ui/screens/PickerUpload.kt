/*
 * Uploads the given photos one at a time. Each photo is prepared, with optional face masking, then
 * sent with the token, and a photo that succeeds is added to the draft's images. Shared state
 * holds progress as a (current, total) pair, a running count of masked faces and one final error
 * message.
 */
package ir.quanevik.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.GalleryImage
import ir.quanevik.app.data.ImagePrep
import ir.quanevik.app.data.ListingDraft
import ir.quanevik.app.ui.components.fa

suspend fun pickerUpload(
    uris: List<Uri>, context: Context, token: String, draft: ListingDraft,
    uploading: MutableState<Pair<Int, Int>?>, maskFaces: MutableState<Boolean>,
    maskedFaces: MutableIntState, uploadError: MutableState<String?>
) {
    // Show progress and any per-photo failure. Photos upload one at a time.
    var failed = 0
    // The finally block clears progress even when preparing or uploading a photo throws.
    try {
        uris.forEachIndexed { i, uri ->
            uploading.value = (i + 1) to uris.size
            // A null result counts as a failure and skips the upload.
            val img = ImagePrep.prepare(context, uri, i, maskFaces.value)
                ?: run { failed++; return@forEachIndexed }
            maskedFaces.intValue += img.facesMasked
            val res = Api.uploadImage(token, img.bytes, img.filename, img.mime)
            val created = res.body?.optJSONArray("created")?.optJSONObject(0)
            val url = created?.optString("url").orEmpty()
            if (res.ok && url.isNotBlank()) {
                // A missing or non-positive id is stored as null.
                val imageId = created?.optInt("id")?.takeIf { it > 0 }
                draft.images.add(GalleryImage(imageId, url, absolutise(url, draft.assetBase)))
            } else {
                failed++
                res.error?.let { uploadError.value = it }
            }
        }
    } finally { uploading.value = null }
    // This replaces any error set for a single photo. For example, if 2 of 5 fail, the message
    // gives both counts. Only when every photo fails is the last server error kept.
    uploadError.value = when {
        failed == 0 -> null
        failed == uris.size -> uploadError.value ?: "هیچ\u200cکدام از عکس\u200cها آپلود نشد."
        else -> "${fa(failed)} عکس از ${fa(uris.size)} آپلود نشد."
    }
}
