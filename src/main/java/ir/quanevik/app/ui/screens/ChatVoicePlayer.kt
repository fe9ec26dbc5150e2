package ir.quanevik.app.ui.screens

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * پخش‌کنندهٔ مشترکِ یادداشت‌های صوتی.
 *
 * چرا یک شیء (نه state محلی کامپوزبل)؟ همهٔ حباب‌ها فقط یک فایل را همزمان پخش می‌کنند؛
 * یک MediaPlayer سراسری از هم‌پوشانیِ چند صدا و نشتِ منبع جلوگیری می‌کند.
 */
internal object ChatVoicePlayer {
    private const val TAG = "ChatVoicePlayer"

    private var player: MediaPlayer? = null

    /** آدرس فایلِ در حالِ پخش (اگر هست). */
    var playingUrl by mutableStateOf<String?>(null)
        private set

    /** موقعیتِ پخشِ هر فایل، برای ادامه از همانجا پس از توقف. */
    private val resumeAt = HashMap<String, Int>()

    /**
     * شروع/توقفِ فایلِ [url] با سرعتِ [speed]. اگر همین فایل در حال پخش است، همان‌جا متوقف می‌شود
     * و جایِ توقف را برای ادامهٔ بعدی ذخیره می‌کند.
     */
    fun toggle(url: String, speed: Float) {
        if (playingUrl == url) {
            // توقف با حفظ جا؛ ادامه = شروعِ دوباره و پرش به جای ذخیره‌شده.
            stopAndRemember()
            return
        }
        // Any other file's player is released first, with its position saved, so two notes never
        // play over each other.
        stopAndRemember()
        try {
            // Stored at once, so stop() releases it even when setting the source throws.
            val p = MediaPlayer().also { player = it }
            p.setDataSource(url)
            p.setOnPreparedListener {
                // اگر قبلاً نیمه‌تمام گوش داده بوده، از همانجا ادامه بده.
                val at = resumeAt[url] ?: 0
                if (at > 0) p.seekTo(at)
                p.start()
                // Speed is applied after start() because applySpeed does nothing while the player
                // is not yet playing.
                applySpeed(p, speed)
            }
            p.setOnCompletionListener {
                resumeAt.remove(url) // تا آخر پخش شد → برای بار بعد از اول.
                stop()
            }
            p.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "خطای پخش ویس ($what/$extra): $url")
                stop()
                // Returning true marks the error handled, so the completion listener does not run
                // and any saved resume position is kept.
                true
            }
            p.prepareAsync()
            // Set before preparation finishes, so a second toggle of the same url during loading
            // stops it instead of starting another player.
            playingUrl = url
        } catch (e: Exception) {
            Log.w(TAG, "پخش ویس ناموفق: $url", e)
            stop()
        }
    }

    /** تغییر سرعت برای فایلِ در حالِ پخش. */
    fun setSpeed(url: String, speed: Float) {
        if (playingUrl != url) return
        player?.let { applySpeed(it, speed) }
    }

    /** توقف و ذخیرهٔ محل (برای ادامهٔ بعدی همان فایل). */
    fun stopAndRemember() {
        val url = playingUrl
        val p = player
        if (url != null && p != null) {
            try {
                // Reading the position can throw in some player states. The failure is only
                // logged, and stop() still releases the player. A note stopped while still loading
                // reads 0 and keeps the place saved before.
                p.currentPosition.takeIf { it > 0 }?.let { resumeAt[url] = it }
            } catch (e: Exception) {
                Log.w(TAG, "خواندن جای پخش ناموفق", e)
            }
        }
        stop()
    }

    private fun applySpeed(p: MediaPlayer, speed: Float) {
        try {
            if (p.isPlaying) p.playbackParams = PlaybackParams().setSpeed(speed)
        } catch (e: Exception) {
            Log.w(TAG, "اعمال سرعت $speed ناموفق", e)
        }
    }

    private fun stop() {
        try {
            player?.release()
        } catch (e: Exception) {
            Log.w(TAG, "آزادسازی پخش‌کنندهٔ ویس ناموفق", e)
        }
        player = null
        playingUrl = null
    }
}
