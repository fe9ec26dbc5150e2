package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.quanevik.app.data.Api
import org.json.JSONObject

@Composable
fun SupportHealthScreen(token: String?, onBack: () -> Unit, padding: PaddingValues) {
    if (token == null) { SimpleMessage("سلامت سرویس‌ها", "برای این بخش باید وارد شوید.", onBack); return }
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Keyed on the reload counter, so bumping it cancels any running fetch and starts a new one.
    LaunchedEffect(reload.intValue) {
        loading.value = true; error.value = null
        val r = Api.serviceHealth(token)
        loading.value = false
        if (r.ok) data.value = r.body else { Log.w("SupportProfile", "تست سلامت ناموفق: ${r.code} ${r.error}"); error.value = r.error ?: "تست سلامت انجام نشد." }
    }
    // A missing or non-array "checks" gives an empty list, and entries that are not objects are
    // dropped.
    val checks = data.value?.optJSONArray("checks")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
    // With no data or no "allOk" field, this counts as not all OK.
    val allOk = data.value?.optBoolean("allOk") == true
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader("سلامت سرویس‌ها", onBack)
        when {
            loading.value -> SupportLoading()
            // An empty result with no error still lands here and shows the fallback text. Retry
            // bumps the counter to refetch.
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
                // The key joins "key" and "title". LazyColumn throws if two rows produce the same
                // key.
                items(checks, key = { it.optString("key") + it.optString("title") }) { c ->
                    SupportHealthRow(c)
                }
            }
        }
    }
}
