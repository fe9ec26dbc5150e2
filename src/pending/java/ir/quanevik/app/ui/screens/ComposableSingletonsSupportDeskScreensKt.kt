package ir.quanevik.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.textSecondary

internal object `ComposableSingletons$SupportDeskScreensKt` {
    /**
     * The LazyItemScope receiver lets this be passed as the content of a lazy list item, so the
     * 6.dp gap is its own item.
     */
    internal val `lambda$984700889`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(6.dp))
    }

    // Shown when the ticket queue is empty.
    internal val `lambda$_1685464914`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "هیچ تیکت بازی در صف نیست.",
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            color = textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Same 6.dp gap as the other spacer, held in a separate value.
     */
    internal val `lambda$_616823020`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(6.dp))
    }
}
