package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.ui.theme.TextMuted

// Static lazy-list items shared by the support ticket screen.
internal object `ComposableSingletons$SupportTicketScreenKt` {

  /**
   * These 10dp spacers are separate values, so resizing one gap leaves the others unchanged.
   */
  internal val `lambda$1604643286`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(10.dp))
  }

  internal val `lambda$-2046748986`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(10.dp))
  }

  /**
   * Line height stays 9sp above the font size here (11 + 9 = 20) and in the note below (10 + 9 =
   * 19).
   */
  internal val `lambda$-1537490859`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "هر اقدام با نام شما در گزارش فعالیت ثبت می‌شود.",
      color = TextMuted,
      fontSize = 11.sp,
      lineHeight = 20.sp
    )
  }

  internal val `lambda$-215655539`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(10.dp))
  }

  /**
   * With no width modifier, this text takes only the width it needs and starts from the layout's
   * start edge.
   */
  internal val `lambda$1131242600`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "اگر چیزی که او می‌بیند با گفته‌اش نمی‌خواند، مشکل معمولاً وضعیت حساب یا نقش اوست — نه اپ.",
      color = TextMuted,
      fontSize = 10.sp,
      lineHeight = 19.sp
    )
  }

  internal val `lambda$-732974231`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(10.dp))
  }

  internal val `lambda$-126782033`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(10.dp))
  }
}
