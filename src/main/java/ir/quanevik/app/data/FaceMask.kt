/*
 * Finds faces in a bitmap and paints a mosaic over each one, changing the caller's bitmap
 * directly. maskFaces finds faces on a copy, builds a box around each face from its midpoint and
 * eye distance, and passes each box to pixelate. pixelate draws averaged blocks through a Canvas
 * bound to that same bitmap. The bitmap must be mutable: otherwise the Canvas constructor throws,
 * and the catch returns 0.
 */
package ir.quanevik.app.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.media.FaceDetector
import android.util.Log

private const val TAG = "FaceMask"

object FaceMask {

    /**
     * Sets both the result array size and the detector limit, so faces beyond eight are never
     * masked.
     */
    private const val MAX_FACES = 8

    /**
     * Detects faces with Android's built-in [FaceDetector] and pixelates each one in place
     * on [bitmap] as a mosaic. Detection runs on a throwaway RGB_565 copy. Returns the
     * number of faces masked.
     */
    fun maskFaces(bitmap: Bitmap): Int {
        return try {
            // FaceDetector requires an RGB_565 bitmap with an even width.
            val work = bitmap.copy(Bitmap.Config.RGB_565, false) ?: return 0
            // Cropping from 0,0 keeps detector coordinates equal to those of the original bitmap.
            // Only the last column is lost.
            val even = if (work.width % 2 == 1) {
                Bitmap.createBitmap(work, 0, 0, work.width - 1, work.height)
            } else {
                work
            }

            val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
            val detector = FaceDetector(even.width, even.height, MAX_FACES)
            val n = detector.findFaces(even, faces)
            // Recycling happens only when the crop is a separate bitmap, so the same object is
            // never recycled twice.
            if (even != work) even.recycle()
            work.recycle()
            if (n <= 0) return 0

            val canvas = Canvas(bitmap)
            var count = 0
            for (i in 0 until n) {
                val face = faces[i] ?: continue
                val mid = PointF()
                face.getMidPoint(mid)
                // For example, an eye distance of 20 gives a half of 36, so the box is 72 wide and
                // about 86 tall before it is clipped to the bitmap edges.
                val half = (face.eyesDistance() * 1.8f).toInt().coerceAtLeast(12)
                val rect = Rect(
                    (mid.x - half).toInt().coerceAtLeast(0),
                    (mid.y - half * 1.2f).toInt().coerceAtLeast(0),
                    (mid.x + half).toInt().coerceAtMost(bitmap.width),
                    (mid.y + half * 1.2f).toInt().coerceAtMost(bitmap.height)
                )
                // Boxes that clipping shrank to a sliver are skipped and not counted.
                if (rect.width() > 4 && rect.height() > 4) {
                    pixelate(bitmap, canvas, rect)
                    count++
                }
            }
            count
        } catch (e: Exception) {
            // Face detection is best-effort only.
            Log.w(TAG, "تشخیص چهره شکست خورد", e)
            0
        } catch (e: OutOfMemoryError) {
            // OOM isn't an Exception, so it needs its own catch.
            Log.w(TAG, "حافظه برای تشخیص چهره کافی نبود", e)
            0
        }
    }

    /** Replace [rect] on the canvas with an averaged, blocky (mosaic) version. */
    fun pixelate(bitmap: Bitmap, canvas: Canvas, rect: Rect) {
        // A 72 by 86 box gives blocks of 12; small boxes still get blocks of at least 6.
        val block = (minOf(rect.width(), rect.height()) / 6).coerceAtLeast(6)
        val paint = Paint()
        var y = rect.top
        while (y < rect.bottom) {
            var x = rect.left
            while (x < rect.right) {
                // Blocks at the right and bottom edges shrink to fit inside the box.
                val w = minOf(block, rect.right - x)
                val h = minOf(block, rect.bottom - y)
                var r = 0L; var g = 0L; var b = 0L; var count = 0
                // Only every second pixel in each direction is sampled, so a 12 by 12 block reads
                // 36 pixels.
                var yy = y
                while (yy < y + h) {
                    var xx = x
                    while (xx < x + w) {
                        val c = bitmap.getPixel(xx, yy)
                        r += Color.red(c); g += Color.green(c); b += Color.blue(c)
                        count++
                        xx += 2
                    }
                    yy += 2
                }
                if (count > 0) {
                    paint.color = Color.rgb((r / count).toInt(), (g / count).toInt(), (b / count).toInt())
                    canvas.drawRect(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat(), paint)
                }
                x += block
            }
            y += block
        }
    }
}
