package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextSecondary

// Static lazy-list items shared by the support profile screen.
internal object `ComposableSingletons$SupportProfileScreenKt` {

  /**
   * Empty-state text for a list with no assigned tickets. It is centred and padded 24dp on every
   * side so it stands apart from the normal rows.
   */
  internal val `lambda$-1628784222`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "هیچ تیکتی به شما ارجاع نشده است.",
      modifier = Modifier.fillMaxWidth().padding(24.dp),
      color = TextSecondary,
      fontSize = 12.sp,
      textAlign = TextAlign.Center
    )
  }

  /**
   * The two muted notes share one style: 20dp horizontal and 6dp vertical padding, 10sp text on a
   * 19sp line. Change both together.
   */
  internal val `lambda$-349727786`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "پیش از عیب‌یابیِ حساب کاربر، اول این صفحه — نصف تیکت‌های «کد نمی‌آید» ریشه‌شان همین‌جاست.",
      modifier = Modifier.fillMaxWidth()
          .padding(horizontal = 20.dp, vertical = 6.dp),
      color = TextMuted,
      fontSize = 10.sp,
      lineHeight = 19.sp
    )
  }

  /**
   * An 8dp gap item that separates the rows around it.
   */
  internal val `lambda$422770650`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
  }

  internal val `lambda$2130753124`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "هر دسترسی کوتاه‌عمر و فقط‌خواندنی است و در گزارش فعالیت ثبت می‌شود.",
      modifier = Modifier.fillMaxWidth()
          .padding(horizontal = 20.dp, vertical = 6.dp),
      color = TextMuted,
      fontSize = 10.sp,
      lineHeight = 19.sp
    )
  }
}
