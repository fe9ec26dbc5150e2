/*
 * Sets up the session and the Persian-digit display setting, handles payment-return and push-tap
 * extras from the launching intent and from every later intent, then draws the themed, lock-gated
 * app root. A push tap either marks a conversation as pending or marks a notification as
 * pending-open and sends an ack to the server for a signed-in user. Billing results arrive through
 * the activity-result callback and are passed on to Billing.
 */
package ir.quanevik.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.AppPrefs
import ir.quanevik.app.data.Billing
import ir.quanevik.app.data.PaymentReturn
import ir.quanevik.app.data.PushCore
import ir.quanevik.app.data.PushRegistrar
import ir.quanevik.app.data.SessionStore
import ir.quanevik.app.ui.components.DisplayPrefs
import ir.quanevik.app.ui.screens.AppLockGate
import ir.quanevik.app.ui.theme.Pelak724Theme
import ir.quanevik.app.ui.theme.ThemeMode
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val session = SessionStore(applicationContext)
        // When the preference has never been saved, Persian digits are on by default.
        DisplayPrefs.persianDigits = AppPrefs.getBool(this, AppPrefs.KEY_PERSIAN_DIGITS, true)
        // بازگشت از درگاه پرداخت.
        PaymentReturn.consume(intent)
        // کلیک روی اعلان پوش.
        consumePushTap(intent)
        setContent {
            // حالت پوسته از ترجیحات برنامه خوانده می‌شود و با هر تغییر ذخیره می‌شود.
            var themeMode by remember {
                // Because of remember, the preference is read only on the first composition; after
                // that the mode changes only through onModeChange.
                mutableStateOf(
                    ThemeMode.fromKey(AppPrefs.getString(this, "theme_mode")),
                )
            }
            Pelak724Theme(themeMode = themeMode) {
                AppLockGate {
                    AppRoot(
                        session = session,
                        onExit = { finish() },
                        themeMode = themeMode,
                        onModeChange = {
                            AppPrefs.setString(this, "theme_mode", it.key)
                            themeMode = it
                        },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, later calls to getIntent would still return the intent the activity
        // was first started with.
        setIntent(intent)
        PaymentReturn.consume(intent)
        consumePushTap(intent)
    }

    /**
     * کلیک روی اعلان: برای پیام چت، گفتگو برای باز شدن علامت می‌خورد و اعلان آن پاک می‌شود؛
     * در غیر این صورت اعلان برای باز شدن علامت می‌خورد و در صورت ورود کاربر، ack فرستاده می‌شود.
     */
    private fun consumePushTap(intent: Intent?) {
        // A null intent or a missing extra both give 0, which counts as no conversation.
        val conversationId = intent?.getIntExtra("ih_push_conversation_id", 0) ?: 0
        if (conversationId > 0) {
            // Removing the extra means a later pass over this same intent reads 0 and does
            // nothing.
            intent?.removeExtra("ih_push_conversation_id")
            PushCore.setPendingConversation(conversationId)
            // اعلان این گفتگو پاک می‌شود.
            PushCore.clearChatNotification(this, conversationId)
            // A conversation tap takes precedence, so the notification id is not checked at all.
            return
        }

        val notificationId = intent?.getIntExtra("ih_push_notification_id", 0) ?: 0
        if (notificationId <= 0) return
        intent?.removeExtra("ih_push_notification_id")
        PushCore.setPendingOpen(true)
        // The ack is sent only when markAcked returns true.
        if (!PushCore.markAcked(this, notificationId)) return
        // ack فقط برای کاربر واردشده فرستاده می‌شود.
        val token = SessionStore(this).token ?: return
        val deviceId = PushRegistrar.deviceId(this)
        // The call runs in lifecycleScope, so it is cancelled if the activity is destroyed; a
        // failure is only logged and is not retried.
        lifecycleScope.launch {
            try {
                Api.ackPush(token, notificationId, deviceId)
            } catch (e: Exception) {
                Log.w("Push", "ثبت بازشدن اعلان ناموفق", e)
            }
        }
    }

    @Deprecated("پرداخت بازار از IntentSender استفاده می‌کند و همین مسیر را می‌خواهد")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed to Billing, whatever its requestCode.
        Billing.onActivityResult(requestCode, resultCode, data)
    }
}
