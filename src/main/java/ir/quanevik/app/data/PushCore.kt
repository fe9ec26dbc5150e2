package ir.quanevik.app.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ir.quanevik.app.IncomingMessage
import ir.quanevik.app.MainActivity
import ir.quanevik.app.NotifToast
import ir.quanevik.app.R

/**
 * Push delivery shared by the service, the worker and the app: the notification channels, the
 * poll after a stored cursor, and the taps MainActivity records for AppRoot to open.
 */
object PushCore {
    private const val PREFS = "ih_push"
    private const val KEY_INSTANT = "instant"
    private const val KEY_CURSOR = "cursor"
    private const val KEY_ACKED = "acked_ids"
    private const val CHANNEL = "ih_push_messages"
    private const val SERVICE_CHANNEL = "ih_push_service"
    private const val CHAT_TAG = "chat"
    const val SERVICE_NOTIFICATION_ID = 90001

    /** A tapped chat notification's conversation, 0 when none; AppRoot opens it and consumes it. */
    var pendingConversationId by mutableIntStateOf(0)
        private set

    /** A tapped notification asks for the notifications page. */
    var pendingOpenNotifications by mutableStateOf(false)
        private set

    /** The newest delivered notification and message, shown in-app while the app is open. */
    internal var toast by mutableStateOf<NotifToast?>(null)
    var incoming by mutableStateOf<IncomingMessage?>(null)

    fun setPendingConversation(id: Int) { pendingConversationId = id }

    fun setPendingOpen(value: Boolean) { pendingOpenNotifications = value }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Instant mode keeps the foreground service polling; off leaves only the 15-minute worker. */
    fun instantMode(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_INSTANT, true)

    fun setInstantMode(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_INSTANT, value).apply()
        PushService.sync(ctx)
    }

    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "پیام‌ها و اعلان‌ها", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(SERVICE_CHANNEL, "دریافت آنی", NotificationManager.IMPORTANCE_MIN))
    }

    private fun builder(ctx: Context, channel: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, channel) else @Suppress("DEPRECATION") Notification.Builder(ctx)

    /** The ongoing notification of the instant-delivery service. */
    fun serviceNotification(ctx: Context): Notification {
        ensureChannel(ctx)
        return builder(ctx, SERVICE_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText("دریافت آنی پیام‌ها روشن است")
            .setOngoing(true)
            .build()
    }

    /** On the first run the cursor starts at the server's newest item, so old items are not replayed. */
    suspend fun primeCursor(ctx: Context) {
        if (prefs(ctx).contains(KEY_CURSOR)) return
        val token = SessionStore(ctx).token ?: return
        val r = Api.pushPoll(token, null)
        if (r.ok) r.body?.optIntOrNull("cursor")?.let { prefs(ctx).edit().putInt(KEY_CURSOR, it).apply() }
    }

    /** Fetches what arrived after the cursor, posts it, and returns how many items were delivered. */
    suspend fun pullOnce(ctx: Context): Int {
        val token = SessionStore(ctx).token ?: return 0
        val p = prefs(ctx)
        val r = Api.pushPoll(token, if (p.contains(KEY_CURSOR)) p.getInt(KEY_CURSOR, 0) else null)
        val b = r.body
        if (!r.ok || b == null) return 0
        ensureChannel(ctx)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var count = 0
        val notes = b.optJSONArray("notifications")
        for (i in 0 until (notes?.length() ?: 0)) {
            val n = AccountMapper.notification(notes!!.getJSONObject(i))
            nm.notify(n.id, buildNotification(ctx, n.title, n.body, "ih_push_notification_id", n.id))
            toast = NotifToast(n.id, n.title, n.body, notes.getJSONObject(i).optStr("href"))
            count++
        }
        val messages = b.optJSONArray("messages")
        for (i in 0 until (messages?.length() ?: 0)) {
            val m = messages!!.getJSONObject(i)
            val cid = m.optInt("conversationId")
            val name = m.str("peerName", "پیام تازه")
            nm.notify(CHAT_TAG, cid, buildNotification(ctx, name, m.optStr("preview"), "ih_push_conversation_id", cid))
            incoming = IncomingMessage(cid, name, m.optStr("peerAvatar"), m.optIntOrNull("peerId"), m.str("preview"))
            count++
        }
        b.optIntOrNull("cursor")?.let { p.edit().putInt(KEY_CURSOR, it).apply() }
        return count
    }

    private fun buildNotification(ctx: Context, title: String, text: String?, extra: String, id: Int): Notification {
        val open = Intent(ctx, MainActivity::class.java).putExtra(extra, id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Each kind has its own request codes, so a notification and a chat with the same id keep apart intents.
        val pi = PendingIntent.getActivity(ctx, 31 * extra.hashCode() + id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
    }

    /** True only the first time [id] is seen, so a notification is acknowledged once. */
    fun markAcked(ctx: Context, id: Int): Boolean {
        val acked = prefs(ctx).getStringSet(KEY_ACKED, emptySet()).orEmpty()
        if (id.toString() in acked) return false
        prefs(ctx).edit().putStringSet(KEY_ACKED, acked + id.toString()).apply()
        return true
    }

    fun clearChatNotification(ctx: Context, conversationId: Int) {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(CHAT_TAG, conversationId)
    }
}
