/*
 * Renders the wallet screen. A coroutine loop fetches the balance, top-up limits, preset amounts
 * and transaction history from Api.wallet into remembered state, and a LazyColumn draws from that
 * state. Tapping a preset row or the custom charge button calls topup, which asks Api.walletTopup
 * for a payment URL and opens it with an ACTION_VIEW intent. A lifecycle observer bumps reload on
 * every resume, which cancels and restarts the fetch loop so the balance picks up a payment made
 * outside the app. The busy flag keeps a second top-up request from starting while one is pending.
 */
package ir.quanevik.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr
import ir.quanevik.app.data.str
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.GlassCard
import ir.quanevik.app.ui.components.SectionTitle
import ir.quanevik.app.ui.components.ListRowsSkeleton
import ir.quanevik.app.ui.components.digitsOnly
import ir.quanevik.app.ui.components.faGrouped
import ir.quanevik.app.ui.theme.BrandGradients
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.emeraldSoft
import ir.quanevik.app.ui.theme.navy700
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.onBrand
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import kotlinx.coroutines.launch

/**
 * Log tag, used only by the warning written when the payment page cannot be opened.
 */
private const val TAG = "WalletScreen"

// موجودی کیف پول + شارژ آزاد با حداقل/حداکثر (از سرور) از طریق درگاه + سابقهٔ حرکت‌ها.
// پس از بازگشت از درگاه (ON_RESUME) موجودی تازه می‌شود.
@Composable
fun WalletScreen(token: String?, contentPadding: PaddingValues, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so the skeleton shows before the first response. Only the first pass of each
    // fetch loop sets or clears it, so the minute refreshes never bring the skeleton back.
    var loading by remember { mutableStateOf(true) }
    var balance by remember { mutableStateOf(0L) }
    // These defaults apply until the server answers. The same numbers are the fallbacks when the
    // response lacks minTopup or maxTopup, so the custom-amount check always has a range.
    var minTopup by remember { mutableStateOf(50_000L) }
    var maxTopup by remember { mutableStateOf(10_000_000L) }
    var presets by remember { mutableStateOf<List<Long>>(emptyList()) }
    // Raw text of the custom amount field, filtered to digits by the field's onChange and parsed
    // again on each recomposition into customVal.
    var custom by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<WalletTx>>(emptyList()) }
    // Set when there is no token or when the first fetch of a loop run fails. While it is
    // non-null, the balance, top-up and history sections are hidden.
    var error by remember { mutableStateOf<String?>(null) }
    // A failed top-up shows here, apart from [error], so the wallet stays on screen for a retry.
    var topupError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // هر ON_RESUME یک واکشی تازه می‌شود.
    var reload by remember { mutableIntStateOf(0) }

    // Returns without a request when signed out or while an earlier request is pending. busy
    // clears as soon as the response arrives, before the payment page is opened.
    fun topup(amount: Long) {
        if (token == null || busy) return
        busy = true
        topupError = null
        scope.launch {
            val r = Api.walletTopup(token, amount)
            busy = false
            // A payment URL is used only when the call succeeded and the body carries payUrl.
            // Otherwise the server's error text, or a fixed fallback, goes to topupError.
            val url = r.body?.optStr("payUrl")
            if (r.ok && url != null) {
                try {
                    // startActivity throws when no app can handle the URL. The catch logs it and
                    // shows a topupError instead of letting the exception escape the coroutine.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    Log.w(TAG, "باز کردن درگاه شکست خورد", e)
                    topupError = "درگاه پرداخت باز نشد."
                }
            } else {
                topupError = r.error ?: "شروع پرداخت ناموفق بود."
            }
        }
    }

    // خواندن کیف پول — هر دقیقه یک‌بار خودکار تازه می‌شود؛ اشتباه واکشی صفحه را خالی نمی‌کند.
    LaunchedEffect(token, reload) {
        // Without a token, no request is made and no loop starts. A later token value restarts
        // this effect.
        if (token == null) {
            loading = false
            error = "برای دیدن کیف پول باید وارد شوی."
            return@LaunchedEffect
        }
        // first marks the initial pass of this effect run. Only that pass toggles loading, and
        // only its failure sets error. A failed minute refresh therefore keeps the last good data
        // and leaves any earlier error as it was.
        var first = true
        while (true) {
            if (first) loading = true
            // The loop ends only by cancellation. Leaving composition, or a change to token or
            // reload, cancels it at this suspending call or at the delay.
            val r = Api.wallet(token)
            val o = r.body
            if (r.ok && o != null) {
                balance = o.optLong("balance")
                minTopup = o.optLong("minTopup", 50_000L)
                maxTopup = o.optLong("maxTopup", 10_000_000L)
                val ja = o.optJSONArray("presets")
                // Only positive presets are kept. A non-numeric entry reads as 0 through optLong
                // and is dropped, so [100000, 0, "x", 200000] yields [100000, 200000].
                presets = if (ja != null) (0 until ja.length()).map { ja.optLong(it) }.filter { it > 0 } else emptyList()
                val a = o.optJSONArray("transactions")
                // Array entries that are not JSON objects are skipped rather than failing the
                // whole list.
                items = if (a != null) (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { WalletTx(it.optInt("id"), it.optLong("amount"), it.str("kind", "spend"), it.str("description"), it.optStr("createdAtText")) }
                } else emptyList()
                error = null
            } else if (first) {
                error = r.error ?: "خطا در خواندن کیف پول."
            }
            if (first) {
                loading = false
                first = false
            }
            // Waits one minute between fetches. The timing starts over whenever reload or token
            // changes, because the whole loop is restarted.
            kotlinx.coroutines.delay(60_000)
        }
    }

    // رجوع از درگاه → موجودی تازه.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on lifecycleOwner so a new owner gets its own observer. onDispose detaches the
    // observer so it stops bumping reload once the screen leaves composition.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val obs = androidx.lifecycle.LifecycleEventObserver { _, ev ->
            if (ev == androidx.lifecycle.Lifecycle.Event.ON_RESUME) reload++
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { ScreenHeader("کیف پول", onBack) }

        // error takes precedence over topupError, so at most one message card appears. It can show
        // together with the skeleton while a restarted loop is loading.
        if (loading) item { ListRowsSkeleton(count = 5) }
        (error ?: topupError)?.let { e ->
            item { GlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { Text(e, color = dangerRose, fontSize = 13.sp) } }
        }

        // Content appears only once the current run's first fetch has finished without error. A
        // top-up failure on its own does not hide it.
        if (!loading && error == null) {
            item {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(26.dp))
                        .background(BrandGradients.primary)
                        .padding(22.dp),
                ) {
                    Text("موجودی کیف پول", color = onBrand.copy(0.85f), fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(balance.faGrouped(), color = onBrand, fontSize = 30.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.size(6.dp))
                        Text("تومان", color = onBrand.copy(0.85f), fontSize = 13.sp)
                    }
                }
            }

            item { SectionTitle("افزایش موجودی", modifier = Modifier.padding(horizontal = 16.dp)) }
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Preset rows are not checked against minTopup and maxTopup. Only busy
                    // disables them.
                    presets.forEach { a ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(navy800)
                                .clickable(enabled = !busy) { topup(a) }
                                .padding(horizontal = 18.dp, vertical = 15.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("${a.faGrouped()} تومان", modifier = Modifier.weight(1f), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Icon(AppIcons.plus, null, modifier = Modifier.size(18.dp), tint = cyan400)
                        }
                    }
                    // Empty text, or text too long for a Long, parses to 0. With positive limits
                    // this keeps the charge button disabled. With limits 50,000..10,000,000, for
                    // example, 40000 is disabled and 50000 is enabled.
                    val customVal = custom.toLongOrNull() ?: 0L
                    val customOk = customVal in minTopup..maxTopup
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            FormTextField(label = null, value = custom, onChange = { custom = it.digitsOnly() }, placeholder = "مبلغ دلخواه (تومان)", singleLine = true, keyboardType = KeyboardType.Number)
                        }
                        Spacer(Modifier.size(8.dp))
                        Box(
                            Modifier.clip(RoundedCornerShape(16.dp))
                                .background(if (customOk) BrandGradients.primary else SolidColor(navy700))
                                .clickable(enabled = customOk && !busy) { topup(customVal) }
                                .padding(horizontal = 20.dp, vertical = 14.dp),
                        ) {
                            Text("شارژ", color = if (customOk) onBrand else textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Text(
                        "حداقل ${minTopup.faGrouped()} و حداکثر ${maxTopup.faGrouped()} تومان در هر بار. پرداخت از درگاه انجام می‌شود و بلافاصله به موجودی اضافه می‌گردد؛ موجودی این صفحه خودش هر دقیقه تازه می‌شود.",
                        color = textMuted,
                        fontSize = 11.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(horizontal = 6.dp),
                    )
                }
            }

            item { SectionTitle("سابقهٔ حرکت‌ها", modifier = Modifier.padding(horizontal = 16.dp)) }
            if (items.isEmpty()) item { EmptyState("سابقه‌ای نیست", "هنوز مبلغی شارژ یا مصرف نشده.", Icons.Rounded.Receipt) }
            // Rows are keyed by transaction id, and LazyColumn requires these keys to be unique
            // within the list.
            items(items, key = { it.id }) { t ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(16.dp))
                        .background(navy800).padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(t.description, color = textPrimary, fontSize = 13.sp)
                        // The date line is skipped when createdAtText is null or empty, so the
                        // description stands alone.
                        if (!t.createdAtText.isNullOrEmpty()) Text(t.createdAtText, color = textMuted, fontSize = 10.sp)
                    }
                    // Sign and colour depend on kind alone. topup gets a plus and the green
                    // colour, and every other kind gets a minus. The amount passes through
                    // faGrouped without its sign being changed, so a spend row stored as 30000
                    // reads as a minus followed by the grouped 30000.
                    Text(
                        (if (t.kind == "topup") "+" else "−") + t.amount.faGrouped(),
                        color = if (t.kind == "topup") emeraldSoft else textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Always added, even while loading or on error, as bottom spacing after the last item.
        item { Spacer(Modifier.height(12.dp)) }
    }
}
