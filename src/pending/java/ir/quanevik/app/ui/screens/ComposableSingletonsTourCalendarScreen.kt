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
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.theme.Cyan400

// Shared lazy-list item contents used by the tour calendar screen.
object `ComposableSingletons$TourCalendarScreenKt` {

    // Centered loading spinner.
    internal val `lambda$1689791574`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(30.dp),
            contentAlignment = Alignment.Center
        ) {
            // Full-width Box with 30dp padding on each side centers the spinner horizontally and
            // makes the item 28 + 60 = 88dp tall. This spinner is larger and thicker than the one
            // in the tools list (26dp, 2dp), so changing one leaves the two loading rows looking
            // different.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Cyan400,
                strokeWidth = 2.5.dp
            )
        }
    }

    // Shown when the selected day has no time slots.
    internal val `lambda$-1041859763`: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "این روز زمانی ندارد",
            "با «افزودن زمان» یک ساعت بسازید، یا بالاتر ساعت کاری همیشگی تعریف کنید تا خودکار ساخته شود."
        )
    }

    // Bottom spacing of the list.
    internal val `lambda$1915313879`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(20.dp))
    }
}
