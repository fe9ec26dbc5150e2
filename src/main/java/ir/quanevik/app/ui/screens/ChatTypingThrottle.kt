package ir.quanevik.app.ui.screens

/**
 * محدودکنندهٔ ارسالِ رویدادِ «در حال تایپ».
 *
 * اگر فاصلهٔ زمانیِ `now` با آخرین ارسال ≥ `minGapMillis` بود، true برمی‌گرداند و وقت را
 * به‌روز می‌کند؛ وگرنه false.
 */
internal class ChatTypingThrottle(private val minGapMillis: Long = 3000L) {

    private var lastAt: Long = 0L

    /**
     * آیا باید این رویدادِ «در حال تایپ» را بفرستیم؟
     *
     * @return `true` یعنی ارسال شود، `false` یعنی هنوز فاصلهٔ لازم نگذشته است.
     */
    fun shouldSend(now: Long = System.currentTimeMillis()): Boolean {
        // Starting from 0 lets the first wall-clock call pass. With the 3000 default, a call 2999
        // ms after a send returns false.
        if (now - lastAt < minGapMillis) return false
        lastAt = now
        return true
    }
}
