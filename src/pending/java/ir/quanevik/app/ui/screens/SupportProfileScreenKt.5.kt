package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.Navy900
import ir.quanevik.app.ui.theme.SuccessGreen
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary
import org.json.JSONObject

// Body of the support health list: a summary box, then one bordered row per
// health check with its optional detail line, then a fixed trailing item.
private fun LazyListScope.supportHealthBody(
    checks: List<JSONObject>,
    allOk: Boolean,
) {
    item {
        Box(Modifier.padding(horizontal = 14.dp)) {
            SupportStatBox(
                if (allOk) "همهٔ سرویس‌ها سالم‌اند" else "دست‌کم یک سرویس مشکل دارد",
                if (allOk) "سالم" else "هشدار",
                if (allOk) SuccessGreen else DangerRose,
                Modifier.fillMaxWidth())
        }
    }
    // An empty list renders only the summary box and the trailing spacer.
    items(checks.size) { i ->
        val c = checks[i]; val ok = c.optBoolean("ok")
        val tint = if (ok) SuccessGreen else DangerRose
        // Clip comes before background so the fill follows the rounded corners; the trailing
        // padding insets content inside the border.
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp)
            .clip(RoundedCornerShape(16.dp)).background(Navy900.copy(alpha = 0.92f))
            .border(1.dp, tint.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 13.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).clip(CircleShape).background(tint))
                Spacer(Modifier.width(9.dp))
                // Falls back from label to key, then to a generic name, so the row is never
                // unlabeled.
                Text(c.optStr("label") ?: c.optStr("key") ?: "سرویس", color = TextPrimary,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                SupportTag(if (ok) "سالم" else "مشکل", tint)
            }
            // The detail line and its spacer appear only when optStr returns a value.
            c.optStr("detail")?.let { d ->
                Spacer(Modifier.height(7.dp))
                Text(d, color = TextSecondary, fontSize = 11.sp, lineHeight = 21.sp)
            }
        }
    }
    item {
        Spacer(Modifier.height(24.dp))
    }
}
