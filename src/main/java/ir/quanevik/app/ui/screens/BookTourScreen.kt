/*
 * Lets the user pick one of an agent's free slots for a listing and send a booking request.
 * loadSlots fetches the slots, maps them to sorted TourSlotUi rows and wraps them in a SlotLoad.
 * The screen splits them into in-person slots, grouped by day under a horizontal day strip, and
 * online slots, listed flat only when the target has a 360° tour. One picked id covers both lists.
 * The send button books that id, then clears the pick and reloads the slots whatever the outcome;
 * success also writes to the caller's flash state and reveals a link to the user's tours.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.Screen
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.str
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.GhostButton
import ir.quanevik.app.ui.components.GlassCard
import ir.quanevik.app.ui.components.PrimaryButton
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.components.jalaliDayMonth
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextSecondary
import ir.quanevik.app.ui.theme.blue500
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

/** Result of loading tour slots: the slots, or an error message. */
private data class SlotLoad(val slots: List<TourSlotUi>, val error: String?)

/** گزینهٔ روز هفته. */
private class DayOption(
    val day: String,
    val short: String,
    val number: String,
    val friday: Boolean
)

/** نوبت آزاد. */
private data class FreeSlot(
    val id: Int,
    val dayFa: String,
    val time: String,
    val propertyTitle: String?
)

/**
 * short is the first character of WEEKDAY_NAMES at weekdayIndex(day). number is the part of
 * jalaliDayMonth before the first space, or fa(day) when millisOf(day) is null. friday is set when
 * weekdayIndex returns 6, and it tints short red in the strip.
 */
private fun dayOption(day: String) = DayOption(
    day, WEEKDAY_NAMES[weekdayIndex(day)].take(1), millisOf(day)?.let { jalaliDayMonth(it).substringBefore(' ') } ?: fa(day), weekdayIndex(day) == 6,
)

/** The agent's free slots for this listing, in day and time order. */
private suspend fun loadSlots(token: String, target: Screen.BookTour): SlotLoad {
    // Both the agent id and the listing id go into the request.
    val r = Api.bookableSlots(token, target.agentId, target.propertyId)
    val a = r.body?.optJSONArray("slots")
    // A failure, or a body without a slots array, gives an empty list with r.error. If the call
    // succeeded but the array is missing, error is null as well, so the screen shows its
    // no-free-time state rather than an error.
    if (!r.ok || a == null) return SlotLoad(emptyList(), r.error)
    // Missing numbers take the optInt defaults given here: id 0, duration 30, capacity 1,
    // bookedCount 0. The visit mode falls back to inPerson, and dayFa gets dayLabel of the raw day
    // as the second argument to str.
    return SlotLoad((0 until a.length()).map { a.getJSONObject(it) }.map { o ->
        TourSlotUi(
            o.optInt("id"), o.str("day"), o.str("dayFa", dayLabel(o.str("day"))), o.str("time"), o.str("endTime"),
            o.optInt("durationMin", 30), o.optInt("capacity", 1), o.optInt("bookedCount"), o.str("visitMode", "inPerson"),
            o.str("visitModeLabel"),
        )
    }.sortedWith(TourSlotUiComparator()), null)
}

/** Screen.BookTour: the agent's free slots by day, and booking one; a listing with a 360° tour offers online visits too. */
@Composable
fun BookTourScreen(
    token: String,
    target: Screen.BookTour,
    onBack: () -> Unit,
    onMyTours: () -> Unit,
    flash: MutableState<String?>,
    contentPadding: PaddingValues,
) {
    val scope = rememberCoroutineScope()
    // null only until the first load finishes. After that it holds the last SlotLoad, and a reload
    // keeps the old slots on screen until it replaces them.
    val load = remember { mutableStateOf<SlotLoad?>(null) }
    // The day the user tapped. After a reload it may no longer be among the loaded days, which
    // shownDay handles.
    val day = remember { mutableStateOf<String?>(null) }
    // Slot id of the current pick. 0 means none and keeps the send button disabled, which is why
    // the pick is reset to 0 after each send.
    val picked = remember { mutableIntStateOf(0) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val booked = remember { mutableStateOf(false) }
    // Keyed on target, so a new listing or agent reloads; day and picked are not cleared.
    LaunchedEffect(target) { load.value = loadSlots(token, target) }
    val all = load.value?.slots.orEmpty()
    // Any mode other than exactly "online" counts as in-person, including unknown modes.
    val inPerson = all.filter { it.visitMode != "online" }
    // Online slots are dropped entirely when the listing has no 360° tour. Each one becomes a
    // FreeSlot whose time is start and end joined by the Persian word for "to", and whose title is
    // the listing's.
    val online = if (target.has360) all.filter { it.visitMode == "online" }.map { FreeSlot(it.id, it.dayFa, "${fa(it.time)} تا ${fa(it.endTime)}", target.propertyTitle) } else emptyList()
    // distinct keeps first-seen order, so the day strip follows the sorted slot order. Online
    // slots contribute no days.
    val days = inPerson.map { it.day }.distinct().map(::dayOption)
    // Falls back to the first day when nothing was tapped or the tapped day vanished in a reload.
    // Example: the last slot on day D gets booked, the reload drops D, and the first remaining day
    // is shown.
    val shownDay = day.value?.takeIf { d -> days.any { it.day == d } } ?: days.firstOrNull()?.day
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("درخواست بازدید", onBack)
        LazyColumn(contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp), radius = 18.dp) {
                    Text(target.propertyTitle, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    target.agentName?.let { Text("مشاور: $it", color = textSecondary, fontSize = 12.sp) }
                }
            }
            when {
                // This is a loading row; the 40.dp padding gives it a fixed height of at least 108.dp.
                load.value == null -> item {
                    Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Cyan400, strokeWidth = 2.5.dp) }
                }
                // Checked after loading, so a failed load shows only its message and never the
                // empty state.
                load.value?.error != null -> item { Text(load.value?.error.orEmpty(), color = dangerRose, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
                // Reached when there is no error and nothing to show. This also covers a listing
                // without a 360° tour whose agent has only online slots.
                inPerson.isEmpty() && online.isEmpty() -> item {
                    EmptyState("زمان آزادی نیست", "مشاور در دو هفتهٔ پیش رو زمان آزادی ندارد؛ از گفتگو با او زمان بخواهید.")
                }
                else -> {
                    // The day strip, prompt and slot rows need in-person slots. With only online
                    // slots, just the online section below appears.
                    if (days.isNotEmpty()) {
                        item {
                            LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Tapping a day changes only day.value. picked is left alone, so a
                                // slot from another day can stay picked while it is out of view.
                                items(days, key = { it.day }) { d ->
                                    Column(
                                        Modifier.clip(RoundedCornerShape(12.dp)).background(if (d.day == shownDay) blue500 else navy800)
                                            .clickable { day.value = d.day }.padding(horizontal = 14.dp, vertical = 8.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Text(d.short, color = if (d.friday) dangerRose else textSecondary, fontSize = 11.sp)
                                        Text(d.number, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                        item {
                            Text(text = "یک زمان انتخاب کنید", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
                        }
                        // Lists only shownDay's slots. Slot-id keys are unique across this
                        // LazyColumn because the in-person and online lists are disjoint filters
                        // of one slot list.
                        items(inPerson.filter { it.day == shownDay }, key = { it.id }) { s ->
                            val free = s.capacity - s.bookedCount
                            // The subtitle joins the mode label, if it is not blank, and the free
                            // seat count, only when capacity is above 1. Example: capacity 3 with
                            // bookedCount 1 shows a free count of 2; capacity 1 shows no count.
                            SlotChoice("${fa(s.time)} تا ${fa(s.endTime)}", listOfNotNull(s.visitModeLabel.ifBlank { null }, if (s.capacity > 1) "${fa(free)} جای خالی" else null).joinToString(" · "), picked.intValue == s.id) {
                                picked.intValue = s.id
                            }
                        }
                    }
                    if (online.isNotEmpty()) {
                        // The 20.sp lineHeight at 11.sp leaves room between wrapped lines.
                        item {
                            Text("اگر می‌خواهید مشاور آنلاین همراهی‌تان کند، یکی از این زمان‌ها را انتخاب کنید:", color = TextMuted, fontSize = 11.sp, lineHeight = 20.sp, modifier = Modifier.padding(horizontal = 20.dp))
                        }
                        // Picking here writes the same picked id, so choosing an online slot
                        // replaces any in-person pick and the other way round.
                        items(online, key = { it.id }) { f ->
                            SlotChoice("${f.dayFa} · ${f.time}", f.propertyTitle?.let { "تور ۳۶۰ «$it»" }.orEmpty(), picked.intValue == f.id) { picked.intValue = f.id }
                        }
                    }
                }
            }
            // This item is added in every branch, including while loading. The button is always
            // present and stays disabled until a pick.
            item {
                Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    error.value?.let { Text(it, color = dangerRose, fontSize = 12.sp) }
                    if (booked.value) GhostButton("بازدیدهای من", Modifier.fillMaxWidth(), onClick = onMyTours)
                    PrimaryButton("ثبت درخواست بازدید", sending.value, enabled = picked.intValue != 0, modifier = Modifier.fillMaxWidth()) {
                        // sending is set before launch, is passed to PrimaryButton, and is cleared
                        // only after the reload below ends.
                        sending.value = true
                        error.value = null
                        scope.launch {
                            // Books the picked slot for this listing. picked is read when the
                            // coroutine runs.
                            val r = Api.bookTour(token, picked.intValue, target.propertyId)
                            if (r.ok) {
                                flash.value = "درخواست بازدید ثبت شد؛ مشاور آن را تأیید می‌کند."
                                // booked stays true for the screen's life, so the my-tours button
                                // stays visible even after a later failure.
                                booked.value = true
                            } else error.value = r.error
                            // The pick is cleared and the slots reloaded after success and failure
                            // alike, so slots that are full or gone drop from view.
                            picked.intValue = 0
                            // The reload replaces load. If it fails, load carries the error, and
                            // the screen shows that message instead of any slots.
                            load.value = loadSlots(token, target)
                            sending.value = false
                        }
                    }
                }
            }
        }
    }
}

/** One bookable time; the picked one is outlined in the brand colour. */
@Composable
private fun SlotChoice(title: String, sub: String, selected: Boolean, onClick: () -> Unit) {
    // Padding comes before clip, so the 20dp outer margin stays outside the rounded shape.
    // Clickable comes after clip, so the ripple stays inside it. The inner 14dp padding after
    // clickable is still part of the touch area.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).clip(RoundedCornerShape(14.dp))
            .background(if (selected) blue500 else navy800).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // Empty subtitles are skipped. On the selected background the subtitle switches to the
        // primary text colour.
        if (sub.isNotEmpty()) Text(sub, color = if (selected) textPrimary else cyan400, fontSize = 11.sp, textAlign = TextAlign.End)
    }
}
