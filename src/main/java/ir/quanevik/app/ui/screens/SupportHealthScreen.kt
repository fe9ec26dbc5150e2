/*
 * Fetches a service health report for a signed-in user and shows its "checks" array as a list of
 * rows, with a summary line above and a note below. SupportHealthScreen keeps the loaded object, a
 * loading flag, an error text and a reload counter as remembered state. Bumping the counter runs
 * the fetch again. SupportHealthRow draws one check and takes its dot, border and tag colors from
 * the check's "ok" flag.
 */
package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.Navy900
import ir.quanevik.app.ui.theme.SuccessGreen
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary
import org.json.JSONObject

@Composable
fun SupportHealthScreen(token: String?, onBack: () -> Unit, padding: PaddingValues) {
    // Without a token, no state is created and no request is sent. Only a message with the back
    // action is shown.
    if (token == null) { SimpleMessage("سلامت سرویس‌ها", "برای این بخش باید وارد شوید.", onBack); return }
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Keyed on the counter, so the fetch runs on first composition and again on each retry. A new
    // key cancels a fetch that is still running.
    LaunchedEffect(reload.intValue) {
        // The old error is cleared first, so a retry shows the spinner rather than the previous
        // failure.
        loading.value = true; error.value = null
        val r = Api.serviceHealth(token)
        loading.value = false
        // On failure the data is left unchanged. The error text falls back to a fixed message when
        // the response carries none.
        if (r.ok) data.value = r.body else { Log.w("SupportProfile", "تست سلامت ناموفق: ${r.code} ${r.error}"); error.value = r.error ?: "تست سلامت انجام نشد." }
    }
    // Entries that are not JSON objects are dropped, so an array holding an object, a number and
    // an object gives two rows. A missing array or body gives an empty list.
    val checks = data.value?.optJSONArray("checks")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
    // Only a literal true counts. A missing "allOk" gives false, and the bold warning line is
    // shown.
    val allOk = data.value?.optBoolean("allOk") == true
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader("سلامت سرویس‌ها", onBack)
        when {
            loading.value -> SupportLoading()
            // The box is shown both when the request failed and when it returned no checks. Its
            // retry action increments the counter.
            checks.isEmpty() -> SupportErrorBox(error.value ?: "نتیجه‌ای برنگشت.") { reload.intValue += 1 }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = padding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    if (allOk)
                        Text("✓ همهٔ سرویس‌های اصلی و کانال‌های ربات فعال‌اند.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else
                        Text("برخی سرویس‌ها نوبتی کار می‌کنند؛ جزئیات هر مورد زیر.",
                            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                }
                // Each key joins "key" and "title", and org.json gives an empty string for either
                // one when it is absent. Two checks with the same pair would produce duplicate
                // LazyColumn keys.
                items(checks, key = { it.optString("key") + it.optString("title") }) { c ->
                    SupportHealthRow(c)
                }
                item {
                    Text(
                        text = "پیش از عیب‌یابیِ حساب کاربر، اول این صفحه — نصف تیکت‌های «کد نمی‌آید» ریشه‌شان همین‌جاست.",
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 6.dp),
                        color = TextMuted,
                        fontSize = 10.sp,
                        lineHeight = 19.sp
                    )
                }
            }
        }
    }
}

/** One service check: its state dot and tag, and the detail line when the check gives one. */
@Composable
internal fun SupportHealthRow(c: JSONObject) {
    // org.json returns false when "ok" is missing, so such a check is drawn as a problem.
    val ok = c.optBoolean("ok")
    val tint = if (ok) SuccessGreen else DangerRose
    // The first padding acts as an outer margin. Clip comes before background so the fill follows
    // the rounded corners, and the last padding spaces the content inside the border.
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp)
        .clip(RoundedCornerShape(16.dp)).background(Navy900.copy(alpha = 0.92f))
        .border(1.dp, tint.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
        .padding(horizontal = 14.dp, vertical = 13.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(9.dp).clip(CircleShape).background(tint))
            Spacer(Modifier.width(9.dp))
            // The weight gives the name the remaining width, which keeps the tag at the row's end.
            Text(c.optStr("label") ?: c.optStr("key") ?: "سرویس", color = TextPrimary,
                fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            SupportTag(if (ok) "سالم" else "مشکل", tint)
        }
        // The spacer and the detail line appear only when the check gives a detail value.
        c.optStr("detail")?.let { d ->
            Spacer(Modifier.height(7.dp))
            Text(d, color = TextSecondary, fontSize = 11.sp, lineHeight = 21.sp)
        }
    }
}
