package ir.quanevik.app.ui.screens

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.withTranslation
import ir.quanevik.app.R
import ir.quanevik.app.data.PropertyDetail
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.darkPalette
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a 4:5 "listing card" — a property photo with a Persian text block (title,
 * price, location, key specs) and a brand footer — by compositing on a native
 * [Canvas]. Text is drawn with Vazirmatn typefaces in RTL
 * ([TextDirectionHeuristics.RTL]) layouts.
 */
object ShareCard {

    private const val W = 1080
    private const val H = 1350 // 4:5
    private const val PHOTO_H = 720
    private const val FOOTER_H = 168f
    private const val PAD = 64f
    private const val TIMEOUT = 20_000

    /**
     * Build the share card, save it to a cache jpg, expose it via FileProvider and open
     * the system share chooser with image + caption (URL) and a URI clip. Falls back to
     * plain text if the card or its uri can't be created, so sharing never dead-ends.
     * The bitmap build (photo download + Canvas draw) runs on IO, so it's safe to call
     * from the main thread. Returns true if a card image was shared, false if it fell
     * back to plain text.
     *
     * Photo downloads are best-effort: if the cover image can't be fetched the card
     * is still produced (logo + text), so one bad image never blocks sharing.
     */
    suspend fun share(context: Context, d: PropertyDetail, url: String): Boolean {
        val app = context.applicationContext
        // Only the photo download, drawing and file write run on IO. The intent is built and
        // launched on the caller's dispatcher.
        val file = withContext(Dispatchers.IO) { buildFile(app, d, url) }
        if (file == null) {
            shareText(context, d, url)
            return false
        }
        // run lets the fallback return from share() itself, with the same plain-text result as a
        // failed build.
        val uri = uriFor(app, file) ?: run {
            shareText(context, d, url)
            return false
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, shareCaption(d, url))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Clip data too, so the read grant also covers targets that read the image from it.
            clipData = ClipData.newUri(app.contentResolver, "آگهی", uri)
        }
        openIntent(context, Intent.createChooser(send, "اشتراک‌گذاری آگهی"))
        return true
    }

    private fun shareCaption(d: PropertyDetail, url: String): String = buildString {
        append(d.card.title)
        // Only the first price line goes into the caption. The card image shows all of them.
        d.card.priceLines.firstOrNull()?.let { append('\n').append(it) }
        append('\n').append(url)
    }

    private fun shareText(context: Context, d: PropertyDetail, url: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareCaption(d, url))
        }
        openIntent(context, Intent.createChooser(intent, "اشتراک‌گذاری آگهی"))
    }

    /** Build the card into the share cache; null on any failure (caller falls back to text). */
    private fun buildFile(context: Context, d: PropertyDetail, url: String): File? = try {
        // The first gallery image wins. coverImage is used only when the gallery is empty, and a
        // null result skips the download.
        val photoUrl = d.images.firstOrNull() ?: d.card.coverImage
        val photo = photoUrl?.let { loadPhoto(it) }
        val bmp = draw(context, d, url, photo)
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // Remove cards older than an hour so the cache doesn't grow unbounded across shares.
        val cutoff = System.currentTimeMillis() - 3_600_000L
        dir.listFiles()?.filter { it.isFile && it.lastModified() < cutoff }?.forEach {
            if (!it.delete()) Log.w("ShareCard", "پاک‌کردن کارت قدیمی ${it.name} ممکن نشد")
        }
        File(dir, "ih-card-${System.currentTimeMillis()}.jpg").also { f ->
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The JPEG bytes are on disk by this point, so the bitmap can be recycled before the
            // file is returned.
            bmp.recycle()
        }
    } catch (ce: CancellationException) {
        throw ce // never swallow cancellation
    } catch (e: Exception) {
        Log.w("ShareCard", "ساخت کارت آگهی شکست خورد؛ به اشتراک متنی برمی‌گردیم", e)
        null
    }

    /** Resolve the cached card file to a FileProvider uri; falls back to the camera cache dir. */
    private fun uriFor(context: Context, file: File): Uri? {
        val authority = "${context.packageName}.fileprovider"
        return try {
            FileProvider.getUriForFile(context, authority, file)
        } catch (e: IllegalArgumentException) {
            // The share path isn't covered by the provider: clear earlier cards from the
            // camera cache path, move this card there and resolve it from that path.
            Log.w("ShareCard", "پوشهٔ share در res/xml/file_paths.xml اعلام نشده؛ سطر <cache-path name=\"share\" path=\"share/\" /> را اضافه کنید. فعلاً از مسیر camera استفاده می‌شود.", e)
            try {
                val fallbackDir = File(context.cacheDir, "camera").apply { mkdirs() }
                fallbackDir.listFiles()?.forEach {
                    // Only earlier card files are removed. Other files in the camera cache dir are
                    // left in place.
                    if (!it.isFile || !it.name.startsWith("ih-card-")) return@forEach
                    if (!it.delete()) Log.w("ShareCard", "پاک‌کردن کارت قدیمی ${it.name} ممکن نشد")
                }
                val copyTarget = File(fallbackDir, file.name)
                // The copy overwrites any same-named card. The share-dir original is deleted only
                // after the copy succeeds, so a failed copy leaves it in place.
                file.copyTo(copyTarget, overwrite = true)
                file.delete()
                FileProvider.getUriForFile(context, authority, copyTarget)
            } catch (e1: Exception) {
                Log.w("ShareCard", "ساخت Uri اشتراک‌گذاری از هیچ مسیری ممکن نشد", e1)
                null
            }
        }
    }

    // ── drawing ────────────────────────────────────────────────────────────────
    private fun draw(context: Context, d: PropertyDetail, url: String, photo: Bitmap?): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bg = darkPalette.navy950.toArgb()
        val card = darkPalette.navy900.toArgb()
        val cyan = darkPalette.cyan400.toArgb()
        val fg = darkPalette.textPrimary.toArgb()
        val dim = darkPalette.textSecondary.toArgb()
        val faint = darkPalette.textMuted.toArgb()

        canvas.drawColor(bg)

        val bold = font(context, R.font.vazirmatn_bold)
        val semi = font(context, R.font.vazirmatn_semibold)
        val reg = font(context, R.font.vazirmatn_regular)

        // ── photo (top), center-cropped; a gradient placeholder when there is none ──
        val photoRect = RectF(0f, 0f, W.toFloat(), PHOTO_H.toFloat())
        if (photo != null) {
            canvas.drawBitmap(photo, centerCropSrc(photo), photoRect, Paint(Paint.FILTER_BITMAP_FLAG))
        } else {
            val ph = Paint().apply {
                shader = LinearGradient(
                    0f, 0f, W.toFloat(), PHOTO_H.toFloat(),
                    darkPalette.blue700.toArgb(), darkPalette.violet400.toArgb(), Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRect(photoRect, ph)
        }

        // ── fade the bottom of the photo into the background ─────────────────
        val scrim = 550f
        canvas.drawRect(
            0f, scrim, W.toFloat(), PHOTO_H.toFloat(),
            Paint().apply {
                // The colour 0 is fully transparent. Between y=550 and the photo's bottom edge at
                // 720, the photo fades into bg, so there is no hard edge above the text.
                shader = LinearGradient(0f, scrim, 0f, PHOTO_H.toFloat(), 0, bg, Shader.TileMode.CLAMP)
            },
        )

        // ── 360 tour badge (top right) ────────────────────────────────────────
        if (d.card.has360) drawPill(canvas, "تور مجازی ۳۶۰°", 52f, semi, cyan, bg)

        // ── text stack, vertically centred between the photo and the footer ──
        val textW = (W - 2 * PAD).toInt()
        val footerTop = H - FOOTER_H
        val block = arrayListOf<Pair<StaticLayout, Float>>() // layout, gapAfter
        block += layout(d.card.title, textPaint(bold, fg, 54f), textW, maxLines = 2) to 22f
        // With no price lines, joinToString yields "", and ifBlank turns that into the
        // negotiable-price label.
        val priceStr = d.card.priceLines.joinToString("  ·  ").ifBlank { "توافقی" }
        block += layout(priceStr, textPaint(bold, cyan, 50f), textW, maxLines = 2) to 20f
        val place = listOfNotNull(d.card.city, d.card.district).joinToString("، ")
        if (place.isNotBlank()) {
            block += layout(place, textPaint(reg, dim, 38f), textW, maxLines = 1) to 18f
        }
        val specs = buildList {
            // A zero or negative area or bedroom count is omitted rather than shown as zero.
            d.card.areaBuilt?.takeIf { it > 0 }?.let { add("${it.fa()} متر") }
            d.card.bedrooms?.takeIf { it > 0 }?.let { add("${it.fa()} خواب") }
            d.typeName?.let { add(it) }
        }
        if (specs.isNotEmpty()) {
            block += layout(specs.joinToString("  ·  "), textPaint(reg, faint, 34f), textW, maxLines = 1) to 0f
        }
        // Every gap is counted, including the last entry's. The specs line adds 0, but when it is
        // absent the trailing 18 or 20 px still shifts the centring.
        val blockH = block.sumOf { (l, g) -> (l.height + g).toDouble() }.toFloat()
        // footerTop is 1350 − 168 = 1182, which leaves 462 px between photo and footer. A taller
        // block is pinned 24 px below the photo and runs into the footer area.
        var y = PHOTO_H + ((footerTop - PHOTO_H - blockH) / 2f).coerceAtLeast(24f)
        block.forEach { (l, g) ->
            canvas.withTranslation(PAD, y) { l.draw(this) }
            y += l.height + g
        }

        // ── footer: brand + host ───────────────────────────────────────────────
        canvas.drawRect(0f, footerTop, W.toFloat(), H.toFloat(), Paint().apply { color = card })
        canvas.drawRect(0f, footerTop, W.toFloat(), footerTop + 3f, Paint().apply { color = cyan })

        val logo = 104f
        drawLogo(context, canvas, RectF(W - PAD - logo, footerTop + (FOOTER_H - logo) / 2f, W - PAD, footerTop + (FOOTER_H + logo) / 2f))
        val brand = textPaint(semi, fg, 40f)
        val appName = context.getString(R.string.app_name)
        val brandWidth = brand.measureText(appName)
        // Subtracting (ascent + descent)/2 from the footer's midline puts the glyphs' vertical
        // centre there. The x position right-aligns the name 20 px left of the logo.
        canvas.drawText(appName, W - PAD - logo - 20f - brandWidth, footerTop + FOOTER_H / 2f - (brand.ascent() + brand.descent()) / 2f, brand)

        val host = textPaint(reg, faint, 34f)
        host.textAlign = Paint.Align.LEFT
        // The host sits on the left, opposite the brand and logo on the right. It uses the same
        // vertical-centring formula.
        canvas.drawText(hostOf(url), PAD, footerTop + FOOTER_H / 2f - (host.ascent() + host.descent()) / 2f, host)

        return bmp
    }

    // ── helpers ───────────────────────────────────────────────────────────────
    private fun drawPill(canvas: Canvas, text: String, top: Float, typeface: Typeface, textColor: Int, bg: Int) {
        val p = textPaint(typeface, textColor, 34f)
        val w = p.measureText(text)
        val padH = 28f
        val padV = 18f
        val h = (-p.ascent() + p.descent()) + padV * 2
        // The pill is anchored to the right edge at W − PAD and grows leftward with the measured
        // text width.
        val rect = RectF(W - PAD - w - padH * 2, top, W - PAD, top + h) // right edge
        // An alpha of 0.72 gives 183/255. The pill is a translucent bg over the photo, and the
        // radius of h/2 makes its ends fully round.
        canvas.drawRoundRect(rect, h / 2f, h / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = withAlpha(bg, 0.72f) })
        // The baseline is top + padV − ascent; ascent is negative, so the text's top edge sits
        // exactly padV below the pill's top.
        canvas.drawText(text, rect.left + padH, rect.top + padV - p.ascent(), p)
    }

    /** Launcher mark: blue→cyan rounded square with the launcher foreground drawn on it. */
    private fun drawLogo(context: Context, canvas: Canvas, box: RectF) {
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(box.left, box.top, box.right, box.bottom, darkPalette.blue600.toArgb(), darkPalette.cyan400.toArgb(), Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(box, box.width() * 0.28f, box.width() * 0.28f, bg)
        val glyph = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_launcher_foreground, null)
        if (glyph == null) {
            // Log a missing icon resource rather than producing a card without the mark silently.
            Log.w("ShareCard", "بردار ic_launcher_foreground بارگذاری نشد؛ کارت بدون نشان ساخته می‌شود")
            return
        }
        glyph.setBounds(box.left.toInt(), box.top.toInt(), box.right.toInt(), box.bottom.toInt())
        glyph.draw(canvas)
    }

    private fun font(context: Context, id: Int): Typeface = try {
        // A null from getFont is treated like a failure and falls back to the default typeface.
        ResourcesCompat.getFont(context, id) ?: Typeface.DEFAULT
    } catch (e: Exception) {
        // Log the failure and degrade to the default face so a card can still be produced.
        Log.w("ShareCard", "بارگذاری وزیرمتن برای بیت‌مپ شکست خورد", e)
        Typeface.DEFAULT
    }

    private fun textPaint(typeface: Typeface, color: Int, size: Float) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface; this.color = color; textSize = size }

    /** RTL, word-wrapped, ellipsized layout for one block of text. */
    private fun layout(text: String, paint: TextPaint, width: Int, maxLines: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL) // RTL ⇒ right-aligned
            .setTextDirection(TextDirectionHeuristics.RTL)
            .setLineSpacing(6f, 1.12f)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()

    /** A centred src rect filling [W]:[PHOTO_H] (a center crop). */
    private fun centerCropSrc(src: Bitmap): Rect {
        // Target ratio is 1080/720 = 1.5. A 4000×2000 photo (ratio 2) keeps its full height and a
        // 3000-wide middle, Rect(500, 0, 3500, 2000). A 1000×1000 photo keeps its full width and a
        // 666-high middle starting at y=167.
        val target = W / PHOTO_H.toFloat()
        val srcRatio = src.width / src.height.toFloat()
        return if (srcRatio > target) {
            val w = (src.height * target).toInt(); val l = (src.width - w) / 2
            Rect(l, 0, l + w, src.height)
        } else {
            val h = (src.width / target).toInt(); val t = (src.height - h) / 2
            Rect(0, t, src.width, t + h)
        }
    }

    private fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb((255 * alpha).toInt().coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))

    private fun hostOf(url: String): String = try {
        // A URL without a host, or one that fails to parse, falls back to the whole url string, so
        // the footer is never left blank.
        URL(url).host.let { if (it.isNullOrBlank()) url else it }
    } catch (e: Exception) {
        Log.w("ShareCard", "استخراج دامنه از $url ممکن نشد", e)
        url
    }

    // ── networking + decoding ─────────────────────────────────────────────────────
    /** Longest edge a listing photo is decoded at; larger images are subsampled to save memory. */
    private const val MAX_PHOTO_PX = 1440

    private fun loadPhoto(url: String): Bitmap? {
        val bytes = download(url) ?: return null
        return try {
            // Read the true bounds first — a valid URL can still serve bytes
            // BitmapFactory can't decode.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // When the bytes can't be decoded, the bounds pass leaves outWidth/outHeight
            // non-positive, so this rejects undecodable bytes before a full decode is tried.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                Log.w("ShareCard", "عکس آگهی قابل رمزگشایی نبود: $url")
                return null
            }
            var sample = 1
            // Doubling keeps the sample a power of two. For 4000×3000 it goes 1 → 2 (2000 still >
            // 1440) → 4 (1000×750), so neither edge ends above MAX_PHOTO_PX.
            while (bounds.outWidth / sample > MAX_PHOTO_PX || bounds.outHeight / sample > MAX_PHOTO_PX) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: OutOfMemoryError) {
            Log.w("ShareCard", "حافظه برای رمزگشایی عکس آگهی کم آمد: $url", e)
            null
        } catch (e: Exception) {
            Log.w("ShareCard", "رمزگشایی عکس آگهی شکست خورد: $url", e)
            null
        }
    }

    private fun download(url: String): ByteArray? {
        // Hold the connection outside the lambda so we can disconnect on every
        // path, including when the read throws mid-stream.
        var conn: HttpURLConnection? = null
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).also { conn = it }
            // The connect and read timeouts apply separately, and the read timeout applies to each
            // blocking read, not the whole download.
            c.connectTimeout = TIMEOUT
            c.readTimeout = TIMEOUT
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "Estateview-Android")
            // The non-2xx return still passes through finally, so the connection is disconnected
            // on this path as well.
            if (c.responseCode !in 200..299) {
                // An HTTP error body would be no valid image anyway — don't
                // swallow the status silently.
                Log.w("ShareCard", "دانلود عکس کارت ناموفق: کد ${c.responseCode} برای $url")
                return null
            }
            c.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            // Best-effort: one bad image still yields a card. Log so a persistent
            // cause isn't invisible in logcat.
            Log.w("ShareCard", "دانلود عکس کارت شکست خورد: $url", e)
            null
        } finally {
            conn?.disconnect()
        }
    }
}
