package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.TextMuted

object ComposableSingletonsMyToursScreenKt {
  /**
   * These item bodies take no parameters and are built once, so each lazy list reuses the same
   * instances.
   */
  internal val lambda411905988: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(title = "بازدیدهای پیشِ رو", color = Cyan400)
  }

  internal val lambda1748263643: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(title = "بازدیدهای گذشته", color = TextMuted)
  }

  /**
   * A fixed 6dp gap between items.
   */
  internal val lambda596535208: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(6.dp))
  }

  /**
   * The 40dp padding on each side around the 28dp spinner gives this row a height of 28 + 2 × 40 =
   * 108dp.
   */
  internal val lambda333591904: @Composable LazyItemScope.() -> Unit = {
        Box(
      modifier = Modifier
        .fillMaxWidth()
        .padding(40.dp),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator(
        modifier = Modifier.size(28.dp),
        color = Cyan400,
        strokeWidth = 2.5.dp,
      )
    }
  }
}
