package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.TextMuted

// Shared lazy-list item contents used by the tool screens.
object `ComposableSingletons$ToolScreensKt` {

    // Centered loading spinner.
    internal val `lambda$1120356530`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(30.dp),
            contentAlignment = Alignment.Center
        ) {
            // The surrounding Box fills the row width and pads 30dp on every side, so the spinner
            // sits centered across the list and the item is 26 + 30 + 30 = 86dp tall. Without
            // fillMaxWidth, Center alignment would only center within the spinner's own width.
            // Size and stroke here (26dp, 2dp) differ from the tour calendar spinner (28dp,
            // 2.5dp).
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = Cyan400,
                strokeWidth = 2.dp
            )
        }
    }

    // Shown when there are no reviews yet.
    internal val `lambda$-1098194903`: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "هنوز نظری نیست",
            "اولین نفری باشید که تجربه\u200cاش را می\u200cنویسد."
        )
    }

    // Intro caption above the tools list.
    internal val `lambda$-1046308083`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "ابزارهایی که پیش از تصمیم\u200cگیری کمکتان می\u200cکنند.",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 6.dp),
            color = TextMuted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
    }
}
