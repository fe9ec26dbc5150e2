/*
 * Turns a picked content Uri into either a ChatDocument.Ready, holding the bytes, name, MIME type
 * and real size, or a ChatDocument.Rejected, holding a user-facing message. readChatDocument reads
 * the display name and declared size from the content resolver and filters by extension and
 * declared size. It then hands off to readBytes, which streams the content and enforces
 * CHAT_FILE_MAX_BYTES itself. Every failure, including out-of-memory, ends as Rejected rather than
 * propagating.
 */
package ir.quanevik.app.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import ir.quanevik.app.ui.components.fa
import java.io.ByteArrayOutputStream
import java.util.Locale

private const val CHAT_DOC_TAG = "ChatDocument"

/** حداکثر حجم یک سند چت. */
const val CHAT_FILE_MAX_BYTES = 20 * 1024 * 1024L // 20 MB

/**
 * انواع MIME پیشنهادیِ picker اسناد. فیلتر واقعی با پسوند فایل در
 * [CHAT_DOC_EXTENSIONS] انجام می‌شود.
 */
val CHAT_DOC_MIME_TYPES = arrayOf(
    "application/pdf",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/zip",
    "application/x-zip-compressed",
)

/**
 * Compared against the lowercased text after the last dot, so a name without a dot, including the
 * "document" fallback, is always rejected.
 */
private val CHAT_DOC_EXTENSIONS = setOf("pdf", "doc", "docx", "xls", "xlsx", "zip")

/**
 * یک [Uri] را به [ChatDocument] تبدیل می‌کند. هنگام خواندن، حجم واقعی
 * هم بررسی می‌شود تا اگر OpenableColumns.SIZE گزارش نشده باشد، فایل ۲۰MB+
 * پذیرفته نشود.
 */
internal fun readChatDocument(context: Context, uri: Uri): ChatDocument {
    var name: String? = null
    // -1 marks an unknown size; the declared-size check only fires above the limit, so unknown
    // sizes go on to the byte-counting check in readBytes.
    var declaredSize = -1L
    try {
        context.contentResolver.query(
            uri,
            null,
            null,
            null,
            null,
        )?.use { c ->
            val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
            if (c.moveToFirst()) {
                if (nameIdx >= 0 && !c.isNull(nameIdx)) name = c.getString(nameIdx)
                if (sizeIdx >= 0 && !c.isNull(sizeIdx)) declaredSize = c.getLong(sizeIdx)
            }
        }

        val filename = name?.trim()?.takeIf { it.isNotEmpty() } ?: "document"
        // For example, "Report.PDF" gives "pdf" and "backup.tar.zip" gives "zip".
        val ext = filename.substringAfterLast('.', "").lowercase()
        if (ext !in CHAT_DOC_EXTENSIONS) {
            return ChatDocument.Rejected("فقط PDF، Word، Excel و ZIP فرستاده می‌شود. برای عکس از دکمهٔ پیوست استفاده کنید.")
        }

        if (declaredSize > CHAT_FILE_MAX_BYTES) {
            return ChatDocument.Rejected(
                "حجم این فایل ${chatBytesLabel(declaredSize)} است؛ حداکثر ۲۰ مگابایت پذیرفته می‌شود.",
            )
        }

        // Kept inside the try so errors thrown while streaming are turned into Rejected too.
        return readBytes(context, uri, filename, ext)
    } catch (e: OutOfMemoryError) {
        // خواندن کامل فایل در حافظه ممکن است OutOfMemoryError بدهد.
        Log.w(CHAT_DOC_TAG, "فایل بیش از حد بزرگ بود: $uri", e)
        return ChatDocument.Rejected("این فایل برای حافظهٔ گوشی بزرگ است.")
    } catch (e: Exception) {
        Log.w(CHAT_DOC_TAG, "خواندن سند ناموفق: $uri", e)
        return ChatDocument.Rejected("فایل خوانده نشد. دوباره انتخابش کنید.")
    }
}

private fun readBytes(
    context: Context,
    uri: Uri,
    filename: String,
    ext: String,
): ChatDocument {
    val stream = context.contentResolver.openInputStream(uri)
        ?: return ChatDocument.Rejected("فایل خوانده نشد. دوباره انتخابش کنید.")
    var tooBig = false
    val bytes = stream.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            total += read
            // Checked before writing, so the chunk that crosses the limit is never buffered;
            // exactly 20,971,520 bytes is accepted, and one byte more is rejected.
            if (total > CHAT_FILE_MAX_BYTES) {
                tooBig = true
                break
            }
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    }
    if (tooBig) {
        return ChatDocument.Rejected("حداکثر حجم فایل ۲۰ مگابایت است.")
    }
    if (bytes.isEmpty()) {
        return ChatDocument.Rejected("این فایل خالی است.")
    }
    // The provider's reported type wins; the extension table is only a fallback.
    val mime = context.contentResolver.getType(uri) ?: mimeOfExtension(ext)
    // The name is cut to 200 characters, and the size is the counted byte length, not the declared
    // one.
    return ChatDocument.Ready(bytes, filename.take(200), mime, bytes.size.toLong())
}

private fun mimeOfExtension(ext: String): String = when (ext) {
    "pdf" -> "application/pdf"
    "doc" -> "application/msword"
    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    "xls" -> "application/vnd.ms-excel"
    "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    "zip" -> "application/zip"
    else -> "application/octet-stream"
}

private fun chatBytesLabel(bytes: Long): String {
    // Locale.ROOT keeps a dot as the separator so removeSuffix matches: 15,728,640 bytes gives
    // "15.0" and then "15", while 21,500,000 bytes gives "20.5".
    val mb = bytes.toDouble() / (1024.0 * 1024.0)
    return "${"%.1f".format(Locale.ROOT, mb).removeSuffix(".0").fa()} مگابایت"
}
