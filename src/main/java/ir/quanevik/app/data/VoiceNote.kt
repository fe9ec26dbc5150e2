/*
 * Records microphone audio into an AAC/MPEG-4 file in the app cache and streams audio from a URL,
 * holding one recorder and one player as process-wide singleton state. A recording runs start(),
 * then either stop(), which returns the file's bytes, or cancel(); both release the recorder and
 * delete the file. start() stops the player before recording, and togglePlayback() tears down any
 * current player before creating a new one.
 */
package ir.quanevik.app.data

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File

/**
 * ضبط و پخش یادداشت صوتی M4A در حافظهٔ موقت.
 */
object VoiceNote {
    private const val TAG = "VoiceNote"

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAt: Long = 0L
    /**
     * Whole seconds measured by the last successful stop(), never below 1 in that case; start()
     * resets it to 0.
     */
    @Volatile
    var lastDurationSeconds: Int = 0
        private set

    private var player: MediaPlayer? = null
    @Volatile
    var playingUrl: String? = null
        private set

    val isRecording: Boolean get() = recorder != null

    /** شروع ضبط. خروجی M4A. */
    fun start(context: Context): Boolean {
        // Starting a recording always stops any playback first.
        stopPlayback()
        return try {
            val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            // Only API 31 and later offer the Context constructor; older releases use the
            // deprecated no-argument one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }.also { recorder = it; outputFile = file }.apply {
                // MediaRecorder needs source, format, encoder and output file set in this order
                // before prepare(), or it throws.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(64_000)
                setAudioSamplingRate(44_100)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // The recorder and file are stored before prepare(), so a failed start releases and
            // deletes them; isRecording is then false again.
            startedAt = System.currentTimeMillis()
            lastDurationSeconds = 0
            true
        } catch (e: Exception) {
            Log.w(TAG, "شروع ضبط ناموفق", e)
            cleanupRecorder()
            outputFile?.delete()
            false
        }
    }

    /** پایان ضبط و بازگرداندن بایت‌های فایل. */
    fun stop(): ByteArray? {
        val rec = recorder ?: return null
        val file = outputFile
        return try {
            try {
                rec.stop()
                // Truncating division: 2.9 s gives 2, and 0.4 s gives 0, which the next line
                // raises to 1.
                val elapsed = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
                lastDurationSeconds = elapsed.coerceAtLeast(1)
                // Output of 800 bytes or less yields null, though the duration above is still
                // stored.
                if (file != null && file.exists() && file.length() > 800) file.readBytes() else null
            } catch (e: Exception) {
                Log.w(TAG, "ضبط خیلی کوتاه بود", e)
                null
            }
        } finally {
            // Runs on success and on failure, so the cache file is deleted even after its bytes
            // have been read.
            cleanupRecorder()
            file?.delete()
        }
    }

    fun cancel() {
        try {
            recorder?.stop()
        } catch (_: Exception) {
        }
        cleanupRecorder()
        outputFile?.delete()
        outputFile = null
    }

    private fun cleanupRecorder() {
        try {
            recorder?.release()
        } catch (_: Exception) {
        }
        recorder = null
    }

    /** پخش یا توقف فایل صوتی (URL). */
    fun togglePlayback(url: String, onFinished: () -> Unit) {
        if (playingUrl == url) {
            stopPlayback()
            onFinished()
            return
        }
        stopPlayback()
        try {
            MediaPlayer().apply {
                // Stored before the source is set, so stopPlayback releases it if that throws.
                player = this
                setDataSource(url)
                setOnPreparedListener { it.start() }
                setOnCompletionListener {
                    stopPlayback()
                    onFinished()
                }
                // Returning true marks the error as handled, so the completion listener does not
                // fire as well.
                setOnErrorListener { _, _, _ ->
                    stopPlayback()
                    onFinished()
                    true
                }
                prepareAsync()
            }
            playingUrl = url
        } catch (e: Exception) {
            Log.w(TAG, "پخش صوت ناموفق", e)
            stopPlayback()
            onFinished()
        }
    }

    fun stopPlayback() {
        try {
            player?.release()
        } catch (_: Exception) {
        }
        player = null
        playingUrl = null
    }
}
