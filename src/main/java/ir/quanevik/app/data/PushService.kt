package ir.quanevik.app.data

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * سرویس پیش‌زمینه‌ی دریافت آنی: با یک اعلان دائمی اجرا می‌ماند و هر چند ثانیه اعلان‌های جدید را استعلام می‌کند.
 * فقط وقتی فعال است که «اعلان‌های دستگاه» و حالت «دریافت آنی» هر دو روشن باشند.
 */
class PushService : Service() {
    private var scope: CoroutineScope? = null
    private var loop: Job? = null

    // بعد از هر استعلام خالی، بازه را تدریجی بزرگ می‌کنیم (بک‌آف)؛
    // یک استعلامِ موفق بلافاصله بازه را به حالت سریع برمی‌گرداند.
    private var idleRounds = 0

    override fun onCreate() {
        super.onCreate()
        PushCore.ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The fixed id means every start updates the same ongoing notification.
        val id = PushCore.SERVICE_NOTIFICATION_ID
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later, the foreground start also declares the data sync type.
                ServiceCompat.startForeground(this, id, PushCore.serviceNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(id, PushCore.serviceNotification(this))
            }
        } catch (e: Exception) {
            // اگر شروع پیش‌زمینه رد شد، سرویس را متوقف کن
            Log.w(TAG, "شروع سرویس پیش‌زمینه ممکن نشد", e)
            stopSelf()
            return START_NOT_STICKY
        }

        // اگر حلقه قبلاً فعال است دوباره راه نینداز
        if (loop?.isActive == true) return START_STICKY

        // Drops any scope left over from an ended loop before creating a fresh one.
        scope?.cancel()
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        loop = s.launch {
            // پیش از شروع استعلام، نشانگر را آماده کن
            PushCore.primeCursor(applicationContext)
            while (isActive) {
                val ctx = applicationContext
                // This is checked every round, so turning either setting off ends the service even
                // without an explicit stop call.
                if (!(PushRegistrar.isEnabled(ctx) && PushCore.instantMode(ctx))) {
                    stopSelf()
                    break
                }
                val delivered = PushCore.pullOnce(ctx)
                idleRounds = if (delivered > 0) 0 else idleRounds + 1
                delay(pollMillis())
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /** فاصلهٔ استعلام با بک‌آف: ابتدا سریع، پس از دورهای خالیِ پیاپی تدریجاً کندتر. */
    private fun pollMillis(): Long {
        // Example with pushPollSeconds 5: polls every 5 s for the first 30 empty rounds, then 15
        // capped to 10 s, and from round 60 on, 25 capped to 20 s. A slower tier is never faster
        // than the fast one.
        val fast = AppConfig.pushPollSeconds.coerceIn(3, 60)
        val seconds = when {
            idleRounds < IDLE_ROUNDS_SLOW -> fast
            idleRounds < IDLE_ROUNDS_SLOWEST -> maxOf(fast, (fast * 3).coerceAtMost(10))
            else -> maxOf(fast, (fast * 5).coerceAtMost(20))
        }
        return seconds * 1000L
    }

    // وقتی سقف زمانیِ سرویسِ پیش‌زمینه تمام شود، نگهبانی را به کارگر دوره‌ای می‌سپاریم و سرویس را پایین می‌آوریم.
    override fun onTimeout(startId: Int) {
        Log.w(TAG, "سقف زمانی سرویس پیش‌زمینه تمام شد — به حالت ۱۵ دقیقه‌ای برمی‌گردیم")
        PushWorker.schedule(applicationContext)
        stopSelf(startId)
    }

    // Android 15 reports the dataSync time limit through the two-argument form.
    override fun onTimeout(startId: Int, fgsType: Int) = onTimeout(startId)

    override fun onDestroy() {
        // Cancelling the scope also stops the polling loop, including a pending delay.
        loop?.cancel(); scope?.cancel(); loop = null; scope = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "PushService"
        private const val IDLE_ROUNDS_SLOW = 30 // پس از این تعداد دور خالی، بازه کندتر می‌شود
        private const val IDLE_ROUNDS_SLOWEST = 60 // پس از این تعداد دور خالی، کندترین بازه

        fun start(context: Context) {
            try {
                val i = Intent(context, PushService::class.java)
                // From API 26, a start must use startForegroundService, which onStartCommand
                // answers by calling startForeground.
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(i) else context.startService(i)
            } catch (e: Exception) {
                // ممکن است سیستم شروع سرویس را رد کند
                Log.w(TAG, "روشن کردن دریافت آنی ممکن نشد", e)
            }
        }

        fun stop(context: Context) {
            try { context.stopService(Intent(context, PushService::class.java)) } catch (e: Exception) { Log.w(TAG, "خاموش کردن سرویس ممکن نشد", e) }
        }

        /** بر اساس تنظیمِ فعلی، سرویس را بالا بیاور یا پایین بکش. */
        fun sync(context: Context) {
            if (PushRegistrar.isEnabled(context) && PushCore.instantMode(context)) start(context) else stop(context)
        }
    }
}
