package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.SuccessGreen
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary
import ir.quanevik.app.ui.theme.WarningAmber
import org.json.JSONObject

/** Shared composable content for the lists of the tour report screen. */
internal object ComposableSingletonsTourReportScreen {
    /**
     * Row for a listing with "price high" responses, always tinted amber. Missing counts show as
     * zero, and a missing title falls back to the id, or to 0 when that is missing too.
     */
    internal val `lambda_240496308`: @Composable (JSONObject) -> Unit = { p: JSONObject ->
        TrPropertyRow(
            title = optStr(p, "title") ?: "فایل #${fa(optIntOrNull(p, "id") ?: 0)}",
            cover = optStr(p, "cover"),
            line = "${fa(optIntOrNull(p, "priceHigh") ?: 0)} نفر گفتند قیمت بالاست" +
                " · ${trPercent(p.optDouble("priceHighRate", 0.0))} از نتیجه‌ها" +
                " · ${fa(optIntOrNull(p, "slots") ?: 0)} بازدید",
            tint = WarningAmber,
        )
        Spacer(Modifier.height(8.dp))
    }

    /**
     * Section header for the most-visited listings.
     */
    internal val `lambda_1997775690`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "پربازدیدترین فایل‌ها",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
            color = TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The amber tint applies only when "overpriced" is true. A missing flag reads as false and
     * gives cyan.
     */
    internal val `lambda_475139844`: @Composable (JSONObject) -> Unit = { p: JSONObject ->
        TrPropertyRow(
            title = optStr(p, "title") ?: "فایل #${fa(optIntOrNull(p, "id") ?: 0)}",
            cover = optStr(p, "cover"),
            line = "${fa(optIntOrNull(p, "done") ?: 0)} انجام‌شده از ${fa(optIntOrNull(p, "slots") ?: 0)} بازدید" +
                trInterestedSuffix(optIntOrNull(p, "interested") ?: 0),
            tint = if (p.optBoolean("overpriced")) WarningAmber else Cyan400,
        )
        Spacer(Modifier.height(10.dp))
    }

    /**
     * Section header for the agent performance list.
     */
    internal val `lambda_174588427`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "عملکرد مشاوران",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
            color = TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Row for one agent. A missing name shows a placeholder.
     */
    internal val `lambda_1996640189`: @Composable (JSONObject) -> Unit = { a: JSONObject ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives this column all the width left over, so the rate text at the end
            // keeps its own width while the name and counts wrap.
            Column(Modifier.weight(1f)) {
                Text(
                    optStr(a, "name") ?: "بدون نام",
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                // Each missing count shows as zero, so all three parts are always present.
                Text(
                    "${fa(optIntOrNull(a, "reserved") ?: 0)} رزرو" +
                        " · ${fa(optIntOrNull(a, "done") ?: 0)} انجام‌شده" +
                        " · ${fa(optIntOrNull(a, "noShow") ?: 0)} عدم حضور",
                    color = TextMuted,
                    fontSize = 10.sp,
                )
            }
            // A missing conversionRate falls back to 0.0, so it still shows as a percentage rather
            // than an empty cell.
            Text(
                trPercent(a.optDouble("conversionRate", 0.0)),
                color = SuccessGreen,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(12.dp))
    }
}
