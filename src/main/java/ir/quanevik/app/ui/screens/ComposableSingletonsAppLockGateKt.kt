package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Captures no state, so one shared instance serves every recomposition.
 */
internal object `ComposableSingletons$AppLockGateKt` {
    // Label of the retry button.
    internal val `lambda$967297459`: @Composable RowScope.() -> Unit = {
        Text("\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647")
    }
}
