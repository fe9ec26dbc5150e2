package ir.quanevik.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.fa
import java.util.Locale
import org.json.JSONObject

/**
 * optLong alone returns 0 for a missing key, so absent or JSON-null sizes become null here, and
 * bytesLabel then shows no label.
 */
private fun JSONObject.optLongOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null

/** Builds a media row from its JSON form; the key falls back to the numeric id. */
private fun rowOf(o: JSONObject): ChatMediaRow {
    val serverId = o.optInt("id")
    return ChatMediaRow(
        o.optStr("key") ?: serverId.toString(),
        serverId,
        o.optStr("at"),
        o.optStr("senderName") ?: "کاربر",
        o.optBoolean("mine"),
        o.optStr("kind") ?: "",
        o.optStr("url"),
        o.optStr("name"),
        o.optLongOrNull("size"),
        o.optStr("title"),
        o.optStr("text"),
    )
}

/** Persian byte-size label; null for an unknown / zero size. */
private fun bytesLabel(bytes: Long?): String? {
    if (bytes == null || bytes <= 0) return null
    val units = listOf("بایت", "کیلوبایت", "مگابایت", "گیگابایت")
    var value = bytes.toDouble()
    var unit = 0
    // Divides until below 1024 or at gigabytes, so larger sizes stay in gigabytes. Example: 1536
    // gives "1.5 کیلوبایت", and 1048576 gives "1 مگابایت" after ".0" is dropped.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    val number = if (unit == 0) value.toLong().toString()
    else String.format(Locale.ROOT, "%.1f", value).removeSuffix(".0")
    return "${fa(number)} ${units[unit]}"
}

/** Upper-cased file extension from the name/url, or null. */
private fun extLabel(name: String?, url: String?): String? {
    // A non-null name wins even without an extension; the url is then not tried.
    val target = name ?: url ?: return null
    // The extension must end the string or come right before "?" or "#". Example: "a/b.pdf?x=1"
    // gives "PDF".
    val ext = Regex("\\.([A-Za-z0-9]{1,6})(?:[?#]|$)").find(target)?.groupValues?.get(1)
    return ext?.uppercase(Locale.ROOT)
}

/**
 * The host of a link, with a leading "www." stripped. Falls back to the generic
 * "لینک" when the link has no usable host (null / blank / unparsable).
 */
private fun domainOf(url: String?): String {
    val raw = url?.trim().orEmpty()
    if (raw.isEmpty()) return "لینک"
    val host = try {
        Uri.parse(raw).host
    } catch (e: Exception) {
        Log.w(TAG, "دامنهٔ لینک خوانده نشد: $raw", e)
        null
    }
    return host?.removePrefix("www.")?.takeIf { it.isNotBlank() } ?: "لینک"
}

/**
 * Open a link with an external app via an `ACTION_VIEW` intent
 * (FLAG_ACTIVITY_NEW_TASK so it also works from a non-Activity context).
 *
 * Returns true when the launch succeeded, false when there is no url or the
 * launch failed.
 */
private fun openExternally(context: Context, url: String?): Boolean {
    val raw = url?.trim().orEmpty()
    if (raw.isEmpty()) return false
    return try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(raw))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (e: Exception) {
        Log.w(TAG, "باز کردن نشانی شکست خورد: $raw", e)
        false
    }
}

/** MIME type for a file url/name, derived from its extension; falls back to a wildcard. */
private fun mimeOf(name: String?, url: String?): String {
    val ext = extLabel(name, url)?.lowercase(Locale.ROOT)
    if (ext != null) {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let { return it }
    }
    return "*/*"
}

/**
 * Open a file with an installed viewer (ACTION_VIEW, typed by its extension,
 * with read permission granted). Returns true only when a viewing app is
 * launched; false when there is no url or no app can open it.
 */
private fun openDocument(context: Context, row: ChatMediaRow): Boolean {
    val raw = row.url?.trim().orEmpty()
    if (raw.isEmpty()) return false
    val type = mimeOf(row.name, raw)
    return try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(raw), type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "برنامه‌ای برای نوع $type نصب نیست: $raw", e)
        false
    } catch (e: Exception) {
        Log.w(TAG, "باز کردن فایل شکست خورد: $raw", e)
        false
    }
}

private const val TAG = "ChatGroupMedia"
