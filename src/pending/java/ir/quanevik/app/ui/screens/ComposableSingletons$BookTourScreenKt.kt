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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextSecondary

/**
 * Compose lambda singletons — Compose Compiler stable identity for non-capturing lambdas.
 * Book tour screen.
 */

internal object `ComposableSingletons$BookTourScreenKt` {
    // Auto-generated ComposableSingletons gather stable lambda instances for the Compose Compiler.
    val lambda1930884918: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(text = "یک زمان انتخاب کنید", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
    }
    /**
     * The 20.sp lineHeight at 11.sp leaves room between wrapped lines.
     */
    val lambda1035290609: @Composable LazyItemScope.() -> Unit = {
        Text("اگر می‌خواهید مشاور آنلاین همراهی‌تان کند، یکی از این زمان‌ها را انتخاب کنید:", color = TextMuted, fontSize = 11.sp, lineHeight = 20.sp, modifier = Modifier.padding(horizontal = 20.dp))
    }
    /**
     * TextAlign.Center only has an effect because fillMaxWidth stretches the text across the row.
     * Without it, a short line would shrink to its own width and sit at the start edge.
     */
    val lambda2006723479: @Composable LazyItemScope.() -> Unit = {
        Text("هیچ‌کدام مناسب نیست؟ از «زمان دلخواه» زمان خودتان را پیشنهاد بدهید.", color = TextMuted, fontSize = 11.sp, lineHeight = 20.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp))
    }
    /**
     * This is a loading row. fillMaxWidth plus contentAlignment centers the 28.dp spinner, and the
     * 40.dp padding gives the row a fixed height of at least 108.dp.
     */
    val lambda843186077: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Cyan400, strokeWidth = 2.5.dp) }
    }
}
