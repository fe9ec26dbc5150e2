package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.textMuted

// Shared composable lambdas used by the collaborations screen.
internal object `ComposableSingletons$CollaborationsScreenKt` {

    // Centered loading indicator list item.
    internal val `lambda$1255565025`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(40.dp),
            contentAlignment = Alignment.Center
        ) {
            // No progress value is passed, so the indicator spins indefinitely instead of showing
            // a fraction done. It sits in the middle of the row only because the enclosing Box
            // fills the full list width and centres its content, and the 40dp padding on every
            // side keeps it clear of neighbouring items. The cyan400 colour replaces the theme's
            // default indicator colour.
            CircularProgressIndicator(color = cyan400)
        }
    }

    // Empty-state message list item.
    internal val `lambda$_578942518`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u0647\u0646\u0648\u0632 \u0631\u0648\u06cc \u0647\u06cc\u0686 \u0641\u0627\u06cc\u0644\u06cc \u0647\u0645\u06a9\u0627\u0631 \u0646\u06cc\u0633\u062a\u06cc. \u0645\u0634\u0627\u0648\u0631 \u0635\u0627\u062d\u0628 \u0641\u0627\u06cc\u0644 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u0627\u0632 \u0635\u0641\u062d\u0647\u0654 \u0647\u0645\u0627\u0646 \u0622\u06af\u0647\u06cc \u062f\u0639\u0648\u062a\u062a \u06a9\u0646\u062f.",
            modifier = Modifier.padding(horizontal = 22.dp),
            color = textMuted,
            fontSize = 12.sp,
            lineHeight = 22.sp
        )
    }

    // Accept button label.
    internal val `lambda$_1050208609`: @Composable RowScope.() -> Unit = {
        Text("\u0645\u06cc\u200c\u067e\u0630\u06cc\u0631\u0645", fontSize = 12.sp)
    }

    // Reject button label.
    internal val `lambda$_1248283871`: @Composable RowScope.() -> Unit = {
        Text("\u0631\u062f", color = dangerRose, fontSize = 12.sp)
    }

    // Bottom spacing list item.
    internal val `lambda$_1271308667`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
