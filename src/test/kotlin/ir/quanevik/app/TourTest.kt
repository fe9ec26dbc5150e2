/*
 * Covers the agent's tour calendar, booking a visit from a listing, the buyer's own tours and the
 * agent's report. Tests either drive the calendar screens from an empty day or first build slots
 * and bookings straight into stub.state with slot and book, under the same lock the other reads
 * use. Each UI action is then checked twice: on screen through see, pick and done, and in the stub
 * through until. The screens are long, scrolling lists, so see scrolls until a text exists, and
 * pick also clicks it.
 */
package ir.quanevik.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import ir.quanevik.stubs.TourBooking
import ir.quanevik.stubs.TourSlot
import java.time.LocalDate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tours: the agent's calendar, booking from a listing, my tours and the report. */
@RunWith(RobolectricTestRunner::class)
class TourTest : AppTest() {
    /**
     * The agent is the user with id 2 and the buyer the one with id 1, the ids that slot and book
     * write below.
     */
    private val agent = "09120000002"
    private val buyer = "09120000001"
    /**
     * An ISO date (yyyy-MM-dd), the same form as the slots' day, so comparing days is plain string
     * equality.
     */
    private val today = LocalDate.now().toString()

    /**
     * Runs the block while holding stub.state's lock, the lock the other reads of stub.state in
     * these tests also take.
     */
    private fun <T> stand(read: () -> T): T = synchronized(stub.state) { read() }
    /**
     * runCatching turns a failed scrollTo into false, so waitUntil retries for up to 15 seconds
     * instead of failing at the first try.
     */
    private fun see(text: String) = compose.waitUntil(15_000) { runCatching { scrollTo(text) }.isSuccess }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun pick(text: String) = see(text).also { click(text) }
    private fun type(i: Int, text: String) {
        // Waits for at least i + 1 fields so that index i exists; the index counts fields in
        // screen order.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > i }
        compose.onAllNodes(hasSetTextAction())[i].performTextInput(text)
    }

    /** Waits for the dialog's answer and for the dialog to be gone. */
    private fun done(message: String) {
        waitForFlash(message)
        // Waiting for the dialog to close keeps the next pick from landing on it.
        compose.waitUntil(15_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    /** Only the agent's own slots: no weekly rule grows others. */
    private fun slot(time: String, daysAhead: Long = 1): TourSlot = stand {
        stub.state.tourRules.clear()
        // The id comes from the shared tourIds counter, raised first so it is new; the slot
        // belongs to agent 2 and lasts 30 minutes, so a 09:30 slot shows as 09:30 to 10:00.
        TourSlot(++stub.state.tourIds, 2, LocalDate.now().plusDays(daysAhead).toString(), time, 30, 1, "inPerson")
            .also { stub.state.tourSlots += it }
    }

    private fun book(s: TourSlot, userId: Int) = stand {
        stub.state.tourBookings += TourBooking(++stub.state.tourIds, s.id, userId, 1)
        // Adding the booking does not change the slot, so its status is set here by hand.
        s.status = "reserved"
    }

    /** Signed in as [phone], opens [link] of the account tab. */
    private fun fromProfile(phone: String, link: String) {
        launch(phone)
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        compose.onNodeWithContentDescription("حساب من").performClick()
        tap(link)
    }

    private fun bookingScreen() {
        // Opens the listing through its link, waits for its address, then opens the booking
        // screen.
        openLink("/property/vanak-135")
        waitFor("تهران، ونک")
        pick("درخواست بازدید")
    }

    @Test
    fun createdSlotsShowInTheWeek() {
        // With no weekly rules the day starts empty, which the first wait checks.
        stand { stub.state.tourRules.clear() }
        fromProfile(agent, "تقویم بازدید")
        waitFor("این روز زمانی ندارد")
        click("افزودن زمان")
        // Comma-separated times give one slot each, in the order typed.
        type(0, "18:00, 18:30")
        click("بساز")
        see("۱۸:۳۰ تا ۱۹:۰۰")
        until { stub.state.tourSlots.filter { it.day == today }.map { it.time } == listOf("18:00", "18:30") }
    }

    @Test
    fun slotConfirmedMovedNotedGivenAnOutcomeAndDeleted() {
        // daysAhead 0 puts the slot on today, the day the calendar opens on.
        val s = slot("09:00", daysAhead = 0)
        book(s, 1)
        fromProfile(agent, "تقویم بازدید")
        see("علی رضایی · ۰۹۱۲۰۰۰۰۰۰۱")
        pick("۰۹:۰۰ تا ۰۹:۳۰")
        pick("تأیید")
        click("تأیید کن")
        done("وضعیت شد: تأیید شده")
        until { s.status == "confirmed" }
        pick("یادداشت")
        type(0, "کلید پیش نگهبان است")
        click("ذخیره")
        done("یادداشت ذخیره شد.")
        until { s.note == "کلید پیش نگهبان است" }
        pick("جابه‌جایی")
        type(1, "11:00")
        click("جابه‌جا کن")
        done("زمان جابه‌جا شد.")
        until { s.time == "11:00" }
        pick("نتیجه")
        click("قیمت بالا")
        click("ثبت")
        done("نتیجه ثبت شد.")
        // Recording an outcome stores its code and also marks the slot done.
        until { s.outcome == "priceHigh" && s.status == "done" }
        see("نتیجه: قیمت بالا")
        pick("حذف")
        click("حذف کن")
        // Deleting sets removed rather than dropping the slot, and the day then shows as empty.
        until { s.removed }
        waitFor("این روز زمانی ندارد")
    }

    @Test
    fun ruleAddedAndDeactivated() {
        stand { stub.state.tourRules.clear() }
        fromProfile(agent, "تقویم بازدید")
        pick("افزودن ساعت کاری")
        click("دوشنبه")
        type(0, "09:00")
        type(1, "11:00")
        click("افزودن")
        see("دوشنبه ۰۹:۰۰ تا ۱۱:۰۰")
        // Monday is stored as weekday 2.
        until { stub.state.tourRules.single().let { it.weekday == 2 && it.start == "09:00" && it.minutes == 60 && it.active } }
        // Scrolls the first scrolling list until the switch is on screen.
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(isToggleable())
        compose.onNode(isToggleable()).performClick()
        // The switch turns the rule inactive and keeps it, so single() still finds it.
        until { !stub.state.tourRules.single().active }
    }

    @Test
    fun timeOffAdded() {
        // ISO date strings sort in date order, so the from..to string range used below covers the
        // days between them.
        val from = LocalDate.now().plusDays(1).toString()
        val to = LocalDate.now().plusDays(3).toString()
        fromProfile(agent, "تقویم بازدید")
        pick("افزودن مرخصی")
        type(0, from)
        type(1, to)
        type(2, "سفر")
        click("ثبت")
        see("سفر")
        until { stub.state.timeOffs.single().let { it.startDay == from && it.endDay == to } }
        // Days off grow no free slots.
        until { stub.state.tourSlots.none { it.day in from..to && it.ruleId != null } }
    }

    @Test
    fun bookedSlotShowsInMyToursAndLeavesTheFreeSlots() {
        // Tomorrow's slot, the agent's only one, as slot clears the rules.
        val s = slot("09:30")
        launch(buyer)
        bookingScreen()
        pick("۰۹:۳۰ تا ۱۰:۰۰")
        pick("ثبت درخواست بازدید")
        // Once its only slot is taken, the booking screen shows that no free time is left.
        waitFor("زمان آزادی نیست")
        until { stub.state.tourBookings.single().let { it.slotId == s.id && it.userId == 1 } && s.status == "reserved" }
        pick("بازدیدهای من")
        see("آپارتمان ۱۳۵ متری ونک")
        see("رزرو شده")
        see("مشاور: مریم احمدی · حضوری")
    }

    @Test
    fun cancellingFreesTheSlot() {
        val s = slot("09:30")
        book(s, 1)
        fromProfile(buyer, "بازدیدهای من")
        pick("لغو بازدید")
        see("لغو شده")
        // Cancelling sets the slot back to open, and the booking screen then lists it again.
        until { s.status == "open" }
        bookingScreen()
        see("۰۹:۳۰ تا ۱۰:۰۰")
    }

    @Test
    fun reportShowsTheStandInsNumbers() {
        stand {
            // Three done slots today at 10:00, 11:00 and 12:00 from "1$i:00", two "interested" and
            // one "priceHigh", all on property 1, and no TourBooking added.
            stub.state.tourRules.clear()
            listOf("interested", "interested", "priceHigh").forEachIndexed { i, o ->
                stub.state.tourSlots += TourSlot(++stub.state.tourIds, 2, today, "1$i:00", 30, 1, "inPerson", status = "done", outcome = o, propertyId = 1)
            }
        }
        fromProfile(agent, "گزارش بازدیدها")
        // The report counts the three done slots as three bookings as well, though none was added.
        waitFor("۳ زمان · ۳ رزرو · ۳ انجام‌شده")
        // One "priceHigh" out of three outcomes is 1 / 3, shown as 33%.
        see("۱ نفر گفتند قیمت بالاست · ۳۳٪ از نتیجه‌ها · ۳ بازدید")
        see("۳ انجام‌شده از ۳ بازدید · ۲ علاقه‌مند")
        // Two interested out of three is 66.7%, shown here as 67.
        see("۶۷٪")
    }

    @Test
    fun refusedBookingShowsTheStandInsMessage() {
        val s = slot("09:30")
        launch(buyer)
        bookingScreen()
        pick("۰۹:۳۰ تا ۱۰:۰۰")
        // Someone else takes the last place meanwhile.
        book(s, 4)
        pick("ثبت درخواست بازدید")
        waitFor("ظرفیت این زمان پر شده است.")
    }
}
