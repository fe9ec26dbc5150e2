package ir.quanevik.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

/** ثبت/لغو ثبت دستگاه در سرور برای پوش + کنترل روشن/خاموش بودن اعلان‌ها. */
object PushRegistrar {
    private const val PREFS = "ih_push"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_REGISTERED = "registered_id"

    private fun installId(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = sp.getString(KEY_INSTALL_ID, null)
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        // The first call stores a random id. Later calls return that same id until the app data is
        // cleared.
        sp.edit().putString(KEY_INSTALL_ID, fresh).apply()
        return fresh
    }

    fun deviceId(context: Context): String = installId(context)

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, value: Boolean) {
        // The flag is written before both syncs so that the worker and the service read the new
        // value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, value).apply()
        PushWorker.sync(context)
        // اعلان دائمیِ «همیشه روشن» فقط وقتی که کاربر اعلان‌ها را روشن گذاشته؛ با خاموش شدن سرویس را پایین بیاور
        PushService.sync(context)
    }

    /**
     * ثبت دستگاه در سرور. فقط وقتی شناسه، وضعیت یا توکن نسبت به ثبت موفق قبلی تغییر کرده باشد درخواست می‌زند.
     */
    suspend fun register(context: Context, token: String, store: String) {
        val id = deviceId(context)
        val enabled = isEnabled(context)
        val mode = PushCore.instantMode(context)
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Any change in id, enabled flag, mode or token produces a new snapshot and forces a
        // request. The snapshot is saved only on an ok reply, so a failed call is retried next
        // time.
        val snapshot = "${id}|${enabled}|${mode}|${token}"
        if (sp.getString(KEY_REGISTERED, null) == snapshot) return

        val brand = (Build.MANUFACTURER + " " + Build.MODEL).take(120)
        val r = Api.registerDevice(token, id, store, enabled, mode, brand)
        if (r.ok) sp.edit().putString(KEY_REGISTERED, snapshot).apply()
    }

    /** لغو ثبت دستگاه در سرور */
    suspend fun unregister(context: Context, token: String) {
        Api.unregisterDevice(token, deviceId(context))
        // Clearing the snapshot makes the next register call always send a request.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_REGISTERED).apply()
    }
}
