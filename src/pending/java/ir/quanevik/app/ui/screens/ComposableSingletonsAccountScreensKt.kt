package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.components.EmptyState

/**
 * Every lambda here captures nothing, so each is built once and the same instance is reused on
 * every recomposition.
 */
internal object `ComposableSingletons$AccountScreensKt` {
    // Empty state shown when the user has no listings.
    internal val `lambda$671678610`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillParentMaxSize().padding(bottom = 80.dp),
            contentAlignment = Alignment.Center
        ) {
            // fillParentMaxSize sizes the Box to the list's viewport and needs the LazyItemScope
            // receiver. The 80dp bottom padding lifts the centred content 40dp above the viewport
            // middle.
            EmptyState(
                "\u0627\u0639\u0644\u0627\u0646\u06cc \u0646\u062f\u0627\u0631\u06cc\u062f",
                "\u0648\u0642\u062a\u06cc \u0622\u06af\u0647\u06cc\u200c\u062a\u0627\u0646 \u062a\u0623\u06cc\u06cc\u062f \u0634\u0648\u062f\u060c \u0627\u0633\u062a\u0639\u0644\u0627\u0645 \u062a\u0627\u0632\u0647 \u0628\u06cc\u0627\u06cc\u062f \u06cc\u0627 \u0627\u0639\u062a\u0628\u0627\u0631 \u0628\u06af\u06cc\u0631\u06cc\u062f\u060c \u0627\u06cc\u0646\u062c\u0627 \u062e\u0628\u0631\u062f\u0627\u0631 \u0645\u06cc\u200c\u0634\u0648\u06cc\u062f."
            )
        }
    }

    // Empty state shown when the user has no saved searches.
    internal val `lambda$_949904025`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillParentMaxSize().padding(bottom = 80.dp),
            contentAlignment = Alignment.Center
        ) {
            // Uses the same Box layout as the listings empty state, so keep the two in step.
            EmptyState(
                "\u062c\u0633\u062a\u062c\u0648\u06cc \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647\u200c\u0627\u06cc \u0646\u062f\u0627\u0631\u06cc\u062f",
                "\u062f\u0631 \u0635\u0641\u062d\u0647\u0654 \u062c\u0633\u062a\u062c\u0648\u060c \u0628\u0639\u062f \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u06cc\u0644\u062a\u0631\u0647\u0627 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0622\u0646 \u0631\u0627 \u0630\u062e\u06cc\u0631\u0647 \u06a9\u0646\u06cc\u062f \u062a\u0627 \u0627\u0632 \u0622\u06af\u0647\u06cc\u200c\u0647\u0627\u06cc \u062a\u0627\u0632\u0647 \u062e\u0628\u0631\u062f\u0627\u0631 \u0634\u0648\u06cc\u062f."
            )
        }
    }
}
