package ir.quanevik.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads a release APK into the cache and hands it to the system installer. */
object UpdateInstaller {
    sealed class Outcome {
        data class Ready(val uri: Uri) : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /** [onProgress] gets 0..100, or -1 while the size is unknown. */
    suspend fun downloadAndPrepare(ctx: Context, url: String, version: String, onProgress: (Int) -> Unit): Outcome =
        withContext(Dispatchers.IO) {
            if (url.isBlank()) return@withContext Outcome.Failed("آدرس دریافت نسخهٔ تازه مشخص نیست.")
            try {
                val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
                val file = File(dir, "app-${version.ifBlank { "latest" }}.apk")
                val c = URL(url).openConnection() as HttpURLConnection
                if (c.responseCode !in 200..299) return@withContext Outcome.Failed("دریافت نسخهٔ تازه ناموفق بود (${c.responseCode}).")
                val total = c.contentLengthLong
                c.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val p = if (total > 0) (done * 100 / total).toInt() else -1
                            withContext(Dispatchers.Main) { onProgress(p) }
                        }
                    }
                }
                c.disconnect()
                Outcome.Ready(FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file))
            } catch (e: Exception) {
                Log.w("UpdateInstaller", "دریافت نسخهٔ تازه ناموفق بود", e)
                Outcome.Failed("دریافت نسخهٔ تازه ناموفق بود؛ صفحهٔ دانلود باز می‌شود.")
            }
        }

    fun install(ctx: Context, uri: Uri) {
        open(ctx, Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    fun openInBrowser(ctx: Context, url: String) {
        if (url.isNotBlank()) open(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun open(ctx: Context, intent: Intent) {
        try {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w("UpdateInstaller", "برنامه‌ای برای باز کردن پیدا نشد", e)
        }
    }
}
