/*
 * Lists the signed-in user's booked visits. They are fetched from the server when the screen first
 * appears and again after each cancellation. loadMyTours turns the JSON into MyTour values and
 * writes them into the screen's state holders. The LazyColumn reads those holders to choose
 * between an error, a spinner, an empty state, or the upcoming and past sections. A cancellation
 * records the booking id in canceling, calls the server, posts the outcome to flash, reloads the
 * list and then clears the id.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optDoubleOrNull
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.data.str
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.GhostButton
import ir.quanevik.app.ui.components.GlassCard
import ir.quanevik.app.ui.components.InfoChip
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.successGreen
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import ir.quanevik.app.ui.theme.warningAmber
import kotlinx.coroutines.launch

/**
 * On failure, or when the "items" array is missing, only error is set and items is left unchanged,
 * so a list already on screen stays visible. On success the error is cleared and the whole list is
 * replaced. Missing fields take defaults: durationMin becomes 30 and attendance becomes "unknown".
 * dayFa and statusLabel fall back to dayLabel(day) and statusLabel(status). The opt…OrNull helpers
 * keep absent values as null.
 */
private suspend fun loadMyTours(token: String, items: MutableState<List<MyTour>?>, error: MutableState<String?>) {
    val r = Api.myTours(token)
    val a = r.body?.optJSONArray("items")
    if (!r.ok || a == null) { error.value = r.error; return }
    error.value = null
    items.value = (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
        MyTour(
            o.optInt("bookingId"), o.optInt("slotId"), o.str("day"), o.str("dayFa", dayLabel(o.str("day"))), o.str("time"),
            o.str("endTime"), o.optInt("durationMin", 30), o.str("status"), o.str("statusLabel", statusLabel(o.str("status"))),
            o.optBoolean("canceled"), o.str("attendance", "unknown"), o.optStr("attendanceLabel"), o.str("visitModeLabel"),
            o.optBoolean("past"), o.optBoolean("canCancel"), o.optIntOrNull("agentId"), o.optStr("agentName"), o.optStr("agentPhone"),
            o.optStr("propertyTitle"), o.optStr("propertySlug"), o.optStr("propertyCover"), o.optDoubleOrNull("lat"), o.optDoubleOrNull("lng"),
        )
    }
}

@Composable
private fun SectionLabel(title: String, color: Color) {
    Text(title, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp))
}

/** Screen.MyTours: the visits the user booked, upcoming then past, with their state; an upcoming one can be cancelled. */
@Composable
fun MyToursScreen(token: String, onBack: () -> Unit, onOpenListing: (String) -> Unit, flash: MutableState<String?>, contentPadding: PaddingValues) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<MyTour>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the bookingId whose cancellation is in progress. 0 means none is running.
    val canceling = remember { mutableStateOf(0) }
    // Keyed on Unit, so the load runs once when the screen enters composition and not on
    // recomposition. A new token does not restart it.
    LaunchedEffect(Unit) { loadMyTours(token, items, error) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("بازدیدهای من", onBack)
        LazyColumn(contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val list = items.value
            when {
                // The error row shows only while nothing has loaded yet. Once a list exists, a
                // failed reload keeps the old list on screen and the error is not shown here.
                error.value != null && list == null -> item { Text(error.value.orEmpty(), color = dangerRose, fontSize = 13.sp, modifier = Modifier.padding(20.dp)) }
                // The 40dp padding on each side around the 28dp spinner gives this row a height of 108dp.
                list == null -> item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Cyan400,
                            strokeWidth = 2.5.dp,
                        )
                    }
                }
                list.isEmpty() -> item {
                    EmptyState("هنوز بازدیدی نگرفته‌اید", "در صفحهٔ هر آگهی «درخواست بازدید» را بزنید و یکی از زمان‌های آزاد مشاور را بگیرید.")
                }
                else -> {
                    // partition puts the entries with past == true in the first list, so the
                    // destructuring order is past first, upcoming second. Each section keeps the
                    // server's order.
                    val (past, upcoming) = list.partition { it.past }
                    if (upcoming.isNotEmpty()) item {
                        SectionLabel(title = "بازدیدهای پیشِ رو", color = Cyan400)
                    }
                    // Rows are keyed by bookingId so they keep their identity across reloads.
                    // LazyColumn rejects duplicate keys, so the same bookingId appearing twice in
                    // the data would throw.
                    items(upcoming, key = { it.bookingId }) { t ->
                        TourCard(t, canceling.value == t.bookingId, onOpenListing) {
                            // The id is set before the coroutine starts, so the card shows its
                            // busy label at once.
                            canceling.value = t.bookingId
                            scope.launch {
                                val r = Api.cancelTour(token, t.bookingId)
                                // flash receives the success text or the server's error. The list
                                // is reloaded either way, so the card reflects the server's
                                // current state.
                                flash.value = if (r.ok) "بازدید لغو شد." else r.error
                                loadMyTours(token, items, error)
                                // The id is reset only after the reload, so the button stays
                                // locked for the whole request. The coroutine belongs to the
                                // screen's scope and is cancelled if the screen leaves
                                // composition.
                                canceling.value = 0
                            }
                        }
                    }
                    if (past.isNotEmpty()) item {
                        SectionLabel(title = "بازدیدهای گذشته", color = TextMuted)
                    }
                    // Past cards get canceling = false and an empty cancel action. Their button
                    // appears only if the server marks them canCancel.
                    items(past, key = { it.bookingId }) { t -> TourCard(t, false, onOpenListing) {} }
                    // A fixed 6dp gap after the items.
                    item {
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun TourCard(t: MyTour, canceling: Boolean, onOpenListing: (String) -> Unit, onCancel: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp), radius = 18.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                t.propertyTitle ?: "بازدید ملک", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).clickable(enabled = t.propertySlug != null) { t.propertySlug?.let(onOpenListing) },
            )
            InfoChip(
                t.statusLabel,
                color = when { t.canceled -> dangerRose; t.status == "confirmed" || t.status == "done" -> successGreen; else -> warningAmber },
            )
        }
        Text("${t.dayFa} · ${fa(t.time)} تا ${fa(t.endTime)}", color = textSecondary, fontSize = 13.sp)
        Text(
            listOfNotNull(t.agentName?.let { "مشاور: $it" }, t.visitModeLabel.ifBlank { null }, t.attendanceLabel).joinToString(" · "),
            color = textMuted, fontSize = 11.sp,
        )
        // Taps are ignored while canceling is true, so repeated presses during the request do not
        // start a second cancellation.
        if (t.canCancel) GhostButton(if (canceling) "در حال لغو…" else "لغو بازدید", Modifier.fillMaxWidth().padding(top = 8.dp)) { if (!canceling) onCancel() }
    }
}
