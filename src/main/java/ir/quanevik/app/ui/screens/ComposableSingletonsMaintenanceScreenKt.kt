package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMaintenanceScreenKt {
  /**
   * Built once with this object, so every caller shares one lambda instance.
   */
  internal val lambda158675456: @Composable RowScope.() -> Unit = {
        Text(text = "تلاش دوباره")
  }
}
