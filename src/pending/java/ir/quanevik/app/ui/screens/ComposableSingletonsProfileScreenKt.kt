package ir.quanevik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsProfileScreenKt {
  /**
   * No parameters, so one shared instance serves every use of this header.
   */
  internal val lambda1484539700: @Composable LazyItemScope.() -> Unit = {
        ScreenHeader(title = "حساب من")
  }
}
