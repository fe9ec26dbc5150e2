package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.blue500
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textSecondary

internal object `ComposableSingletons$SecretScreenKt` {
    internal val `lambda$2114645239`: @Composable () -> Unit = {
        CreatorPortrait()
    }

    // Gradient divider, tagline and version label.
    internal val `lambda$1443642992`: @Composable () -> Unit = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // fillMaxWidth(0.6f) with a 1.dp height draws a hairline over 60% of the column width;
            // transparent ends around a 45%-alpha blue500 centre fade it out on both sides.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                blue500.copy(alpha = 0.45f),
                                Color.Transparent
                            )
                        )
                    )
            )
            Spacer(Modifier.height(20.dp))
            // A lineHeight of 24.sp, twice the 12.sp font size, spaces wrapped lines apart, and
            // the 32.dp side padding keeps centred lines off the edges.
            Text(
                text = "پلاک 724 — سامانهٔ املاک با تور مجازی ۳۶۰ درجه",
                modifier = Modifier.padding(horizontal = 32.dp),
                color = textSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp
            )
            Spacer(Modifier.height(8.dp))
            // The smaller 11.sp size and textMuted colour keep the version label less prominent
            // than the tagline.
            Text(text = "نسخهٔ $APP_VERSION", color = textMuted, fontSize = 11.sp)
        }
    }
}
