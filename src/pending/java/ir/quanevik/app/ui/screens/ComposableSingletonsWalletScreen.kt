package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary

/**
 * Each value is a fixed item body with no captured state, held once in this object, so every list
 * that passes one reuses the same lambda instance.
 */
@Suppress("unused")
object ComposableSingletonsWalletScreen {
    /**
     * The 40dp padding on every side keeps the spinner centred with room around it across the full
     * row width.
     */
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = cyan400)
        }
    }

    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "شارژ کیف پول",
            modifier = Modifier.padding(horizontal = 20.dp),
            color = textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same heading style and 20dp inset as lambda-2, plus 6dp vertical padding.
     */
    internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "تراکنش‌ها",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            color = textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Muted 12sp text, inset 22dp: 2dp further in than the headings.
     */
    internal val `lambda-4`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "هنوز تراکنشی نداری.", color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 22.dp))
    }

    internal val `lambda-5`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
