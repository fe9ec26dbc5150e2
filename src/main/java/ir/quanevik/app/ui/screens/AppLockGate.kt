/*
 * Hides composable content behind the device's own lock when the stored app_lock_enabled flag is
 * on and the device has a secure lock. AppLockGate checks both conditions once, then calls
 * promptUnlock on first composition. On API 29 and newer it shows the system biometric prompt;
 * otherwise it launches the keyguard credential intent through the launcher AppLockGate supplies.
 * Success from either path sets authorized, which replaces the blocking screen with the content,
 * while failure sets errorShown, which only changes the hint.
 */
package ir.quanevik.app.ui.screens

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.AppPrefs
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.theme.BrandGradients
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.navy950
import ir.quanevik.app.ui.theme.onBrand
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary

/**
 * قفل دسترسی به اپ (با تأیید هویت سیستم). پایان نمایش = تأیید موفق.
 *
 * اگر تأیید هویت در دسترس نباشد (دستگاه قفل ندارد یا قفل سیستمی باز نشود)،
 * دسترسی را مسدود نمی‌کنیم (fail-open) تا کاربر قفل نشود.
 */
@Composable
fun AppLockGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Because of remember, this is read once, so a change to the preference applies only after the
    // gate leaves and re-enters composition.
    val lockEnabled = remember { AppPrefs.getBool(context, "app_lock_enabled", false) }
    // Also evaluated once, so removing the device lock while the gate is shown does not update
    // this value.
    val hasDeviceLock = remember { deviceHasLock(context) }

    // بدون قفل روشن یا بدون قفل دستگاه → مستقیم رد کن
    if (!lockEnabled || !hasDeviceLock) { content(); return }

    var authorized by remember { mutableStateOf(false) }
    var errorShown by remember { mutableStateOf(false) }

    // Result of the credential screen: RESULT_OK unlocks, and any other code, including backing
    // out, only shows the error hint.
    val authLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) authorized = true
        else errorShown = true
    }

    // Keyed on context and launcher, so both the button and the launched effect call a lambda that
    // uses the current launcher.
    val doAuth = remember(context, authLauncher) {
        {
            // Cleared before each attempt so the neutral hint shows while a new prompt is up.
            errorShown = false
            promptUnlock(context,
                onOk = { authorized = true },
                onFail = { errorShown = true },
                launchCredential = { intent -> authLauncher.launch(intent) })
        }
    }
    // The Unit key runs the first prompt only once for this screen, and later attempts come only
    // from the button.
    LaunchedEffect(Unit) { doAuth() }

    // After success, the content is composed instead of the blocking screen.
    if (authorized) { content(); return }

    // صفحهٔ مسدودسازی تا تأیید هویت
    Box(Modifier.fillMaxSize().background(navy950), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier.size(88.dp)
                    .background(BrandGradients.neon, RoundedCornerShape(28.dp)),
                contentAlignment = Alignment.Center
            ) { Icon(AppIcons.shield, null, Modifier.size(40.dp), tint = onBrand) }
            Text("برای ورود، هویتت را تأیید کن", color = textPrimary, fontSize = 17.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(
                if (errorShown) "تأیید نشد. دوباره تلاش کن." else "اثر انگشت یا رمز گوشی",
                color = textMuted, fontSize = 13.sp, textAlign = TextAlign.Center
            )
            Button(
                onClick = doAuth,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = cyan400, contentColor = onBrand)
            ) {
                // Label of the retry button.
                Text("\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647")
            }
        }
    }
}

/** آیا دستگاه قفل سیستمی (الگو/پین/رمز) فعال دارد که بتوانیم تأیید بگیریم؟ */
private fun deviceHasLock(context: Context): Boolean = try {
    val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // The as? cast yields null for a missing service, and comparing with true turns that into
    // false, as any exception does.
    km?.isDeviceSecure == true
} catch (e: Exception) { Log.w(TAG, "بررسی قفل دستگاه شکست خورد", e); false }

/** درخواست قفل سیستمی — BiometricPrompt (API29+) سپس fallback به رمز گوشی. */
private fun promptUnlock(
    context: Context,
    onOk: () -> Unit,
    onFail: () -> Unit,
    launchCredential: (Intent) -> Unit
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
            // setDeviceCredentialAllowed(true) lets this prompt accept the PIN, pattern or
            // password, so the keyguard intent below is not used on this path.
            val prompt = BiometricPrompt.Builder(context)
                .setTitle("پلاک 724 قفل است")
                .setDescription("برای ادامه هویتت را تأیید کن")
                .setDeviceCredentialAllowed(true)
                .build()
            // The CancellationSignal is not kept, so nothing here can cancel the prompt; callbacks
            // run on the main executor, where Compose state is written.
            prompt.authenticate(CancellationSignal(), context.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) { onOk() }
                    // Every error, including user cancellation, calls onFail, which leaves the
                    // retry button as the only way to try again.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                        Log.w(TAG, "خطای تأیید هویت $errorCode: $errString"); onFail()
                    }
                })
            // Returning keeps the keyguard path from also launching once the prompt has started.
            return
        } catch (e: Exception) {
            // Only an exception thrown while building or starting the prompt reaches the keyguard
            // path.
            Log.w(TAG, "BiometricPrompt در دسترس نبود — به قفل دستگاه برمی‌گردیم", e)
        }
    }
    // قفل دستگاه (پین/الگوی سیستمی)
    try {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // createConfirmDeviceCredentialIntent returns null when no secure lock is set.
        @Suppress("DEPRECATION")
        val intent = km.createConfirmDeviceCredentialIntent("پلاک 724 قفل است", "رمز گوشی را وارد کن")
        // A null intent and an exception both call onOk, while a non-null intent leaves the
        // outcome to the launcher's result callback.
        if (intent != null) launchCredential(intent) else onOk()
    } catch (e: Exception) { Log.w(TAG, "قفل دستگاه در دسترس نبود", e); onOk() }
}

/**
 * Tag shared by every warning logged in this file.
 */
private const val TAG = "AppLock"
