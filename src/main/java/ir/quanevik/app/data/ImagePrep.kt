package ir.quanevik.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Readies a picked photo for upload: scaled down, faces masked when asked, as JPEG bytes. */
object ImagePrep {
    private const val TAG = "ImagePrep"
    private const val MAX_SIDE = 1600

    class Prepared(val bytes: ByteArray, val filename: String, val mime: String, val facesMasked: Int)

    /** Null when [uri] can't be read as an image; [index] numbers the file name. */
    suspend fun prepare(ctx: Context, uri: Uri, index: Int, maskFaces: Boolean): Prepared? = withContext(Dispatchers.IO) {
        try {
            val decoded = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return@withContext null
            val scale = MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
            val sized = if (scale < 1f) Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true) else decoded
            // FaceMask paints on the bitmap, so it needs a mutable one.
            val bitmap = sized.copy(Bitmap.Config.ARGB_8888, true)
            val faces = if (maskFaces) FaceMask.maskFaces(bitmap) else 0
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            Prepared(out.toByteArray(), "photo-${index + 1}.jpg", "image/jpeg", faces)
        } catch (e: Exception) {
            Log.w(TAG, "آماده‌سازی عکس شکست خورد", e)
            null
        }
    }
}
