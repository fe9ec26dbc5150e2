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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextSecondary

// Shared lazy-list item contents used by the account extra screens.
internal object `ComposableSingletons$AccountExtraScreensKt` {
    internal val `lambda$798039667`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "دعوت\u200cهای شما",
            modifier = Modifier.padding(
                horizontal = 20.dp,
            ),
            color = TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Same header style as the items above and below: 20dp side padding and 12sp bold in
     * TextSecondary. Change all three together to keep them matching.
     */
    internal val `lambda$-1618604209`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "درخواست همکاری",
            modifier = Modifier.padding(
                horizontal = 20.dp,
            ),
            color = TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * fillMaxWidth lets contentAlignment centre the spinner across the row. With 30dp padding on
     * each side of the 26dp indicator, the row is 86dp tall.
     */
    internal val `lambda$-2070522041`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(all = 30.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(size = 26.dp),
                color = Cyan400,
                strokeWidth = 2.dp,
            )
        }
    }

    internal val `lambda$43274672`: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "آژانسی پیدا نشد",
            message = "نام دیگری را امتحان کنید.",
        )
    }

    internal val `lambda$-1586967087`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "بعد از تأیید مدیر آژانس، نقش حساب شما به «مشاور املاک» تغییر می\u200cکند و پنل مشاور برایتان باز می\u200cشود.",
            modifier = Modifier.padding(
                horizontal = 22.dp,
                vertical = 8.dp,
            ),
            color = TextMuted,
            fontSize = 11.sp,
            lineHeight = 20.sp,
        )
    }

    /**
     * Unlike the other headers, this one adds 4dp of vertical padding.
     */
    internal val `lambda$1203202382`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "عملکرد مشاوران",
            modifier = Modifier.padding(
                horizontal = 20.dp,
                vertical = 4.dp,
            ),
            color = TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
