/*
 * Runs a phone-number login as three steps kept in remembered state: phone number, then the SMS
 * code, then a second factor (an Authenticator code or a recovery code) when the server asks for
 * one. Each submit function checks the input locally, sets busy, and launches a coroutine on the
 * screen's scope that calls Api and reads "token", "ticket" and "twoFactor" from the response
 * body. A non-blank token always ends the flow through onSuccess. The screen reuses one Field and
 * one PrimaryButton, whose text, filtering and action change with step. ResendCountdown ticks the
 * resend cooldown down once per second.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.BrandGradients
import ir.quanevik.app.ui.theme.blue500
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import ir.quanevik.app.ui.theme.vazirmatn

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Caps the SMS code field and triggers auto-submit once exactly this many digits are present.
 */
private const val OTP_LENGTH = 6

/**
 * Upper bound on a recovery code after filtering; submitFactor separately requires at least 6
 * characters, so accepted lengths are 6 to 12.
 */
private const val RECOVERY_MAX = 12

/** مهلت اعتبار تیکت دومرحله‌ای (۵ دقیقه)؛ پس از آن به مرحلهٔ شماره برمی‌گردیم. */
private const val TICKET_TTL_MS = 5 * 60_000L

/**
 * Caps the Authenticator code field and triggers auto-submit at this length, like OTP_LENGTH for
 * the SMS step.
 */
private const val TOTP_LENGTH = 6

/** ارقام فارسی/عربی را به ارقام لاتین تبدیل می‌کند. کد تأیید و تلفن همیشه به صورت عدد لاتین پردازش و ارسال می‌شوند. */
private fun toLatinDigits(s: String): String {
    // Each digit's position in these strings is its value, so the index found for a character is
    // added to '0' to get the Latin digit.
    val fa = "۰۱۲۳۴۵۶۷۸۹"
    val ar = "٠١٢٣٤٥٦٧٨٩"
    // Maps one character at a time, so mixed input such as "۰9١2" becomes "0912". Characters that
    // are not Persian or Arabic-Indic digits pass through unchanged.
    return s.map { c ->
        val idx = fa.indexOf(c).takeIf { it >= 0 } ?: ar.indexOf(c)
        // Example: '۵' is at index 5 in fa, so the result is '0' + 5 = '5'. A miss in both strings
        // leaves idx at -1 and keeps c.
        if (idx >= 0) ('0' + idx) else c
    }.joinToString("")
}

/** کاراکتر معتبر کدهای بازیابی: حروف بزرگ لاتین، رقم و خط‌تیره. */
private fun isRecoveryChar(c: Char): Boolean =
    (c in 'A'..'Z') || (c in '0'..'9') || c == '-'

/**
 * ورود/ثبت‌نام با تلفن و کد OTP پیامکی.
 * برای حساب دومرحله‌ای (TOTP)، پس از کد پیامک یک مرحلهٔ کد ۶ رقمی برنامهٔ Authenticator
 * یا کد بازیابی افزوده می‌شود.
 */
@Composable
fun LoginScreen(onBack: () -> Unit, onSuccess: (String) -> Unit) {
    // Kept across backToPhoneStep, so a user returned to step 1 sees the number they entered
    // before.
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    /**
     * مرحلهٔ ورود: ۱ شمارهٔ تلفن ← ۲ کد پیامک ← ۳ عامل دوم (کد Authenticator یا کد بازیابی)
     * برای حساب با ورود دومرحله‌ای روشن (مرحلهٔ ۳ فقط پس از دریافت تیکت از سرور فعال است).
     */
    val step = remember { mutableIntStateOf(1) }
    // While true, PrimaryButton shows a spinner and ignores clicks, and onChange skips
    // auto-submit, so a request cannot be started twice.
    val busy = remember { mutableStateOf(false) }
    // null hides the message. Any keystroke clears it, and so does each successful submit start.
    val error = remember { mutableStateOf<String?>(null) }
    // Seconds left before resend is allowed. Set to 60 on entering step 2, and the resend link is
    // enabled only at 0.
    val cooldown = remember { mutableIntStateOf(0) }
    /** تیکت کوتاه‌عمر دومرحله‌ای و زمان دریافت آن (برای تشخیص انقضای ۵ دقیقه‌ای). */
    val ticket = remember { mutableStateOf<String?>(null) }
    // Client wall-clock time in milliseconds when the ticket arrived. It is 0 whenever no ticket
    // is held.
    val ticketAt = remember { mutableLongStateOf(0L) }
    /** کد TOTP یا کد بازیابی وارد‌شده در مرحلهٔ ۳. */
    val factor = remember { mutableStateOf("") }
    /** مرحلهٔ ۳ از کد بازیابی استفاده می‌کند (به‌جای کد ۶ رقمی Authenticator). */
    val useRecovery = remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when LoginScreen leaves the composition.
    val scope = rememberCoroutineScope()

    // شمارش معکوس ارسال مجدد کد — هر ثانیه تا صفر.
    ResendCountdown(cooldown)

    /** برگشت به مرحلهٔ ۱ و پاک‌سازی حالت دومرحله‌ای. پیام خطا اختیاری. */
    fun backToPhoneStep(message: String? = null) {
        // Also resets busy, because this can run from a coroutine's result handler. The cooldown
        // is left running.
        step.intValue = 1
        code.value = ""
        factor.value = ""
        ticket.value = null
        ticketAt.longValue = 0L
        useRecovery.value = false
        busy.value = false
        error.value = message
    }

    // Step 1 sends the phone with a null code. An ok reply with a token logs in at once, an ok
    // reply without one moves to step 2, and a failure shows r.error.
    fun submitPhone() {
        val v = toLatinDigits(phone.value).trim()
        // The check runs after digit conversion and trimming. "۰۹۱۲" becomes "0912", only 4
        // characters, so it is rejected without a network call.
        if (v.length < 8) {
            error.value = "شمارهٔ موبایل را کامل وارد کنید."
            return
        }
        busy.value = true
        error.value = null
        scope.launch {
            val r = Api.verifyOtp(v, null)
            busy.value = false
            // orEmpty turns a missing body or key into "", which counts as blank and so as no
            // token.
            val tokenVal = r.body?.let { optStr(it, "token") }.orEmpty()
            if (r.ok && tokenVal.isNotBlank()) {
                onSuccess(tokenVal)
            } else if (r.ok) {
                step.intValue = 2
                // Starts the 60-second wait that ResendCountdown counts down.
                cooldown.intValue = 60
            } else {
                error.value = r.error
            }
        }
    }

    // Runs from the button or from auto-submit when the sixth digit is typed.
    fun submitCode() {
        val c = toLatinDigits(code.value).trim()
        // The field already keeps at most 6 digits, so fewer than 6 here means an incomplete code.
        if (c.length < OTP_LENGTH) {
            error.value = "کد شش رقمی را کامل وارد کنید."
            return
        }
        busy.value = true
        error.value = null
        scope.launch {
            // The phone is converted again from state instead of reusing the value from
            // submitPhone.
            val r = Api.verifyOtp(toLatinDigits(phone.value).trim(), c)
            busy.value = false
            val tokenVal = r.body?.let { optStr(it, "token") }.orEmpty()
            val ticketVal = r.body?.let { optStr(it, "ticket") }.orEmpty()
            // Order matters: a token wins even if the body also names a second factor. Step 3
            // needs both twoFactor == "totp" and a non-blank ticket, and anything else shows
            // r.error.
            when {
                r.ok && tokenVal.isNotBlank() -> onSuccess(tokenVal)
                // حساب با ورود دومرحله‌ای: تیکت را نگه دار و به مرحلهٔ ۳ برو.
                r.body?.let { optStr(it, "twoFactor") } == "totp" && ticketVal.isNotBlank() -> {
                    ticket.value = ticketVal
                    // Recorded on the client so submitFactor can refuse a ticket older than
                    // TICKET_TTL_MS without asking the server.
                    ticketAt.longValue = System.currentTimeMillis()
                    factor.value = ""
                    useRecovery.value = false
                    step.intValue = 3
                }
                else -> error.value = r.error
            }
        }
    }

    // A null or blank ticket means step 3 has no valid session, so the user goes back to step 1
    // with the timeout message.
    fun submitFactor() {
        val tk = ticket.value
        if (tk.isNullOrBlank()) {
            backToPhoneStep("مهلت این مرحله تمام شد. لطفاً دوباره وارد شوید.")
            return
        }
        val c = toLatinDigits(factor.value).trim()
        if (useRecovery.value) {
            // Recovery codes are checked only for length here. Their characters were already
            // limited by isRecoveryChar in onChange.
            if (c.length < 6) { error.value = "کد بازیابی را کامل وارد کنید."; return }
        } else if (c.length < TOTP_LENGTH) {
            error.value = "کد شش رقمی اپ Authenticator را کامل وارد کنید."
            return
        }
        // پس از انقضای تیکت، درخواست شبکه نمی‌فرستیم.
        if (System.currentTimeMillis() - ticketAt.longValue > TICKET_TTL_MS) {
            backToPhoneStep("مهلت این مرحله تمام شد. لطفاً دوباره وارد شوید.")
            return
        }
        busy.value = true
        error.value = null
        scope.launch {
            // A recovery code is passed as the third argument with null in the second; an
            // Authenticator code goes as the second argument.
            val r = if (useRecovery.value) Api.secondFactor(tk, null, c)
            else Api.secondFactor(tk, c)
            busy.value = false
            val tokenVal = r.body?.let { optStr(it, "token") }.orEmpty()
            if (r.ok && tokenVal.isNotBlank()) {
                onSuccess(tokenVal)
            } else if (r.code == 401 && r.error?.contains("مهلت") == true) {
                // تیکت در سرور منقضی شده؛ به ورود با شماره برگردان.
                backToPhoneStep("مهلت این مرحله تمام شد. لطفاً دوباره وارد شوید.")
            } else {
                error.value = r.error
                // Clearing the Authenticator code lets the next six digits auto-submit again. A
                // recovery code is kept so it can be corrected.
                if (!useRecovery.value) factor.value = ""
            }
        }
    }

    // imePadding keeps the content above the on-screen keyboard.
    Column(
        Modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Any step other than 1 or 2 gets the two-step title.
        ScreenHeader(
            when (step.intValue) {
                1 -> "ورود"
                2 -> "تأیید شماره"
                else -> "تأیید دومرحله‌ای"
            },
            onBack,
        )
        Column(
            Modifier.padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(20.dp))
            Box(
                Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(BrandGradients.primary),
                contentAlignment = Alignment.Center,
            ) { Text("۳۶۰", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(24.dp))
            // In step 3 the heading follows useRecovery, so toggling the factor type changes the
            // instructions.
            Text(
                when {
                    step.intValue == 1 -> "شمارهٔ موبایل خود را وارد کنید"
                    step.intValue == 2 -> "کد پیامک‌شده را وارد کنید"
                    useRecovery.value -> "یکی از کدهای بازیابی را وارد کنید"
                    else -> "کد ۶ رقمی را از اپ Authenticator خود وارد کنید"
                },
                color = textPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                when {
                    step.intValue == 1 -> "برای ذخیرهٔ آگهی‌ها، گفتگو با مشاور و ثبت آگهی لازم است."
                    step.intValue == 2 -> "کد شش رقمی به ${fa(phone.value)} فرستاده شد."
                    useRecovery.value -> "همان کدهایی که هنگام روشن‌کردن ورود دومرحله‌ای ذخیره کردید. هر کد فقط یک‌بار کار می‌کند."
                    else -> "ورود دومرحله‌ای روی حساب شما روشن است. کد داخل اپ هر ۳۰ ثانیه عوض می‌شود."
                },
                color = textSecondary,
                fontSize = 13.sp,
                lineHeight = 24.sp,
            )
            Spacer(Modifier.height(26.dp))
            // One field serves all steps. The value, the filter in onChange, the placeholder and
            // the keyboard type all switch on step and useRecovery.
            Field(
                value = when (step.intValue) {
                    1 -> phone.value
                    2 -> code.value
                    else -> factor.value
                },
                onChange = { v ->
                    error.value = null
                    val t = toLatinDigits(v)
                    when {
                        // Keeps only digits, at most 11. Example: "0912 345 6789" becomes
                        // "09123456789".
                        step.intValue == 1 -> phone.value = t.filter { it.isDigit() }.take(11)
                        step.intValue == 2 -> {
                            code.value = t.filter { it.isDigit() }.take(OTP_LENGTH)
                            // Auto-submits on the sixth digit unless a request is already running.
                            if (code.value.length == OTP_LENGTH && !busy.value) submitCode()
                        }
                        // مرحلهٔ ۳: حالت کد بازیابی (حروف لاتین بزرگ/ رقم / خط‌تیره) یا کد ۶ رقمی اپ
                        useRecovery.value -> {
                            // Uppercasing comes before filtering, so lowercase letters survive.
                            // Example: "ab12-cd" becomes "AB12-CD".
                            factor.value = t.uppercase().filter { isRecoveryChar(it) }.take(RECOVERY_MAX)
                        }
                        else -> {
                            factor.value = t.filter { it.isDigit() }.take(TOTP_LENGTH)
                            // Same auto-submit rule as step 2, using TOTP_LENGTH.
                            if (factor.value.length == TOTP_LENGTH && !busy.value) submitFactor()
                        }
                    }
                },
                placeholder = when {
                    step.intValue == 1 -> "۰۹۱۲۳۴۵۶۷۸۹"
                    step.intValue == 3 && useRecovery.value -> "XXXX-XXXX"
                    else -> "— — — — — —"
                },
                center = step.intValue != 1,
                isOtp = step.intValue == 2,
                numeric = !(step.intValue == 3 && useRecovery.value),
            )
            error.value?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = dangerRose, fontSize = 12.sp, lineHeight = 22.sp)
            }
            Spacer(Modifier.height(20.dp))
            // The label says "ادامه" only on step 1. The click action follows the same step
            // mapping as the header.
            PrimaryButton(
                if (step.intValue == 1) "ادامه" else "ورود",
                busy.value,
                onClick = {
                    when (step.intValue) {
                        1 -> submitPhone()
                        2 -> submitCode()
                        else -> submitFactor()
                    }
                },
            )
            if (step.intValue == 2) {
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "تغییر شماره",
                        modifier = Modifier.clickable {
                            // Returns to step 1 but keeps the phone and the running cooldown.
                            // There is no ticket to clear at step 2.
                            step.intValue = 1
                            code.value = ""
                            error.value = null
                        },
                        color = cyan400,
                        fontSize = 13.sp,
                    )
                    Text(
                        if (cooldown.intValue > 0) "ارسال مجدد تا ${fa(cooldown.intValue)} ثانیه"
                        else "ارسال مجدد کد",
                        modifier = Modifier.clickable(enabled = cooldown.intValue == 0) {
                            // busy is set before launching, and sendOtp receives the state holders
                            // for phone, busy, cooldown and error.
                            busy.value = true
                            scope.launch { sendOtp(phone, busy, cooldown, error) }
                        },
                        color = if (cooldown.intValue > 0) textMuted else cyan400,
                        fontSize = 13.sp,
                    )
                }
            }
            if (step.intValue == 3) {
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        if (useRecovery.value) "کد Authenticator دارم" else "کد بازیابی دارم",
                        modifier = Modifier.clickable {
                            // The code is cleared on toggle because the two formats differ, and
                            // numeric flips so Field changes keyboard type.
                            useRecovery.value = !useRecovery.value
                            factor.value = ""
                            error.value = null
                        },
                        color = cyan400,
                        fontSize = 13.sp,
                    )
                    Text(
                        "ورود با شمارهٔ دیگر",
                        modifier = Modifier.clickable { backToPhoneStep() },
                        color = cyan400,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws a rounded input box with a placeholder overlay. center switches to larger, bold, centered
 * code styling, and isOtp marks the field for SMS-code autofill.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    center: Boolean,
    isOtp: Boolean = false,
    /** صفحه‌کلید عددی؛ برای کد بازیابی false تا حروف لاتین وارد شود. */
    numeric: Boolean = true,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .semantics {
                // The SMS one-time-code content type is set only when isOtp is true, which
                // LoginScreen passes on step 2.
                if (isOtp) contentType = ContentType.SmsOtpCode
            }
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(alpha = 0.07f))
            .border(1.dp, blue500.copy(alpha = 0.28f), RoundedCornerShape(18.dp))
            .padding(horizontal = 18.dp, vertical = 17.dp),
        contentAlignment = if (center) Alignment.Center else Alignment.CenterStart,
    ) {
        // The placeholder sits in the same Box beneath the text field and is shown only while the
        // value is empty.
        if (value.isEmpty()) {
            Text(placeholder, color = textMuted, fontSize = if (center) 18.sp else 15.sp,
                textAlign = if (center) TextAlign.Center else TextAlign.Start)
        }
        // Text is forced left-to-right so digits and recovery codes read in order inside a
        // right-to-left layout.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = textPrimary,
                fontSize = if (center) 20.sp else 16.sp,
                fontWeight = if (center) FontWeight.Bold else FontWeight.Normal,
                fontFamily = vazirmatn,
                textAlign = if (center) TextAlign.Center else TextAlign.Start,
                textDirection = TextDirection.Ltr,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
                capitalization = if (numeric) KeyboardCapitalization.None else KeyboardCapitalization.Characters,
            ),
            singleLine = true,
            cursorBrush = SolidColor(cyan400),
        )
    }
}

/**
 * While busy, a spinner replaces the label and clicks are disabled, so the action cannot fire
 * again until busy clears.
 */
@Composable
private fun PrimaryButton(text: String, busy: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(BrandGradients.primary)
            .clickable(enabled = !busy, onClick = onClick)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(19.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** The resend wait of a sent code, counted down each second to zero. */
@Composable
internal fun ResendCountdown(cooldown: MutableIntState) {
    // The effect is keyed on the value, so each decrement restarts it. Example: 60 reaches 0 after
    // about sixty one-second ticks, then stops. Setting a new value mid-wait cancels the pending
    // tick and starts over.
    LaunchedEffect(cooldown.intValue) {
        if (cooldown.intValue > 0) {
            delay(1000)
            cooldown.intValue -= 1
        }
    }
}
