package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.textMuted

/**
 * Each val here is built once, when the object is first used, and captures no state, so every list
 * that shows it reuses the same item body.
 */
internal object `ComposableSingletons$SettingsScreenKt` {

  internal val `lambda$-356331044`: @Composable LazyItemScope.() -> Unit = {
    GroupLabel("جستجو")
  }

  /**
   * Helper note under a group label. The 28.dp side padding indents it from the list edge. A 20sp
   * line height on 11sp text gives about 1.8x line spacing.
   */
  internal val `lambda$-628385638`: @Composable LazyItemScope.() -> Unit = {
    val lead = textMuted
    Text(
      text = "با انتخاب شهر، نتایج جستجو از همان‌جا شروع می‌شود. هر وقت خواستید می‌توانید داخل جستجو تغییرش دهید.",
      modifier = Modifier.padding(horizontal = 28.dp),
      color = lead,
      fontSize = 11.sp,
      lineHeight = 20.sp,
    )
  }

  /**
   * Same label as `lambda$1807908799`, but a separate value. Editing one leaves the other
   * unchanged.
   */
  internal val `lambda$-764412935`: @Composable LazyItemScope.() -> Unit = {
    GroupLabel("ظاهر برنامه")
  }

  /**
   * Same label as `lambda$1426772800`, but a separate value. Editing one leaves the other
   * unchanged.
   */
  internal val `lambda$-1036467529`: @Composable LazyItemScope.() -> Unit = {
    GroupLabel("اعلان‌ها")
  }

  internal val `lambda$-1308522123`: @Composable LazyItemScope.() -> Unit = {
    val lead = textMuted
    Text(
      text = "اگر اعلان‌ها دیر می‌رسند یا اصلاً نمی‌آیند، معمولاً بهینه‌سازی باتریِ گوشی برنامه را می‌خواباند. در صفحهٔ بالا، بخش «باتری» را روی حالت بدون محدودیت بگذارید.",
      modifier = Modifier.padding(horizontal = 28.dp),
      color = lead,
      fontSize = 11.sp,
      lineHeight = 20.sp,
    )
  }

  internal val `lambda$-1444549420`: @Composable LazyItemScope.() -> Unit = {
    GroupLabel("داده و حریم خصوصی")
  }

  /**
   * Fixed 8.dp gap, the same height as `lambda$-1908907325`.
   */
  internal val `lambda$1359249081`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
  }

  internal val `lambda$-369657989`: @Composable LazyItemScope.() -> Unit = {
    GroupLabel("هویت کاری")
  }

  internal val `lambda$2066901245`: @Composable LazyItemScope.() -> Unit = {
    val lead = textMuted
    Text(
      text = "کاربر همین نام و کد را می‌بیند، نه نام واقعی شما. برای پیگیری یک تیکت در تیم، همین را بفرستید.",
      modifier = Modifier.padding(horizontal = 28.dp),
      color = lead,
      fontSize = 11.sp,
      lineHeight = 20.sp,
    )
  }

  internal val `lambda$-1009786434`: @Composable LazyItemScope.() -> Unit = {
    GroupLabel("وضعیت پشتیبانی")
  }

  internal val `lambda$1426772800`: @Composable LazyItemScope.() -> Unit = {
    GroupLabel("اعلان‌ها")
  }

  /**
   * Nearly the same wording as `lambda$-1308522123`, so a change to one has to be copied to the
   * other by hand.
   */
  internal val `lambda$-431635262`: @Composable LazyItemScope.() -> Unit = {
    val lead = textMuted
    Text(
      text = "اگر تیکت تازه دیر به شما می‌رسد، معمولاً بهینه‌سازی باتریِ گوشی برنامه را می‌خواباند. در صفحهٔ بالا بخش «باتری» را روی حالت بدون محدودیت بگذارید.",
      modifier = Modifier.padding(horizontal = 28.dp),
      color = lead,
      fontSize = 11.sp,
      lineHeight = 20.sp,
    )
  }

  internal val `lambda$786644355`: @Composable LazyItemScope.() -> Unit = {
    GroupLabel("پاسخ‌های آماده")
  }

  internal val `lambda$589629182`: @Composable LazyItemScope.() -> Unit = {
    val lead = textMuted
    Text(
      text = "همین فهرست زیر کادر پاسخ باز می‌شود. جملهٔ پایانی‌تان (امضا) را هم به‌شکل یک پاسخ آماده اضافه کنید تا با یک لمس بیاید.",
      modifier = Modifier.padding(horizontal = 28.dp),
      color = lead,
      fontSize = 11.sp,
      lineHeight = 20.sp,
    )
  }

  internal val `lambda$1807908799`: @Composable LazyItemScope.() -> Unit = {
    GroupLabel("ظاهر برنامه")
  }

  internal val `lambda$-50499263`: @Composable LazyItemScope.() -> Unit = {
    GroupLabel("داده روی این دستگاه")
  }

  internal val `lambda$-1908907325`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
  }
}
