/*
 * Drives the agency screens through MainActivity and checks each UI step against the StubServer
 * state that AppTest starts fresh before every test. openAgents goes through openFromProfile,
 * which launches signed in, taps a link from the account tab, and waits for the owner's count line
 * before a test acts. Reads of stub.state are mostly taken under its lock. Tests that switch user
 * close the current scenario before launching again.
 */
package ir.quanevik.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ir.quanevik.app.ui.components.fa
import ir.quanevik.stubs.AgencyInvite
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agency: its manager's agents, invites, requests, credits, offboarding and profile; joining one. */
@RunWith(RobolectricTestRunner::class)
class AgencyTest : AppTest() {
    /**
     * Phone of the seeded agency manager. launch turns it into a session through
     * stub.state.userByPhone, so a user with this phone must exist in the seed or launch fails on
     * its non-null assertion.
     */
    private val owner = "09120000010"

    /** Signed in as [phone], opens [link] from the account tab. */
    private fun openFromProfile(phone: String, link: String) {
        launch(asPhone = phone)
        // The account tab is tapped only after the home title is composed, so the tap lands on a
        // loaded screen rather than during start.
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        compose.onNodeWithContentDescription("حساب من").performClick()
        tap(link)
    }

    /**
     * Unlike AppTest.waitFor, this matches as a substring, for counts that sit inside a longer
     * sentence.
     */
    private fun waitForPart(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the screen's list can be scrolled to [text]. */
    private fun scrollUntil(text: String) = compose.waitUntil(15_000) { runCatching { scrollTo(text) }.isSuccess }


    private fun invite(phone: String) {
        // Types into the first editable node on screen, so the invite field must come first among
        // the agents screen's text fields.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.onNodeWithText("ارسال دعوت").performClick()
    }

    /** The agents screen, loaded, as the agency's manager sees it. */
    private fun openAgents() {
        openFromProfile(owner, "مشاوران آژانس")
        // Marks the agents screen as loaded. The credit test relies on this count starting at ten,
        // since allocating three must leave seven.
        waitFor("بازدید: ۱۰")
    }

    @Test
    fun agentsListShowsTheAgencysAgentsAndCredits() {
        openAgents()
        scrollTo("مریم احمدی")
        // The per-agent count line loads with the list, so scrollTo retries until it is reachable.
        scrollTo("بازدید ۰ · ارتقا ۳")
    }

    @Test
    fun sentInviteShowsPendingAndCanBeCancelled() {
        openAgents()
        invite("09120000001")
        // scrollUntil is needed because the pending row appears only after the server answers the
        // invite.
        scrollUntil("دعوت‌شده · ۰۹۱۲۰۰۰۰۰۰۱")
        tap("لغو")
        // The server's list is checked first and the row's removal second, so a cancel that only
        // hid the row locally fails the test.
        until { stub.state.agencyInvites.isEmpty() }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("دعوت‌شده · ۰۹۱۲۰۰۰۰۰۰۱")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun inviteToAnInvalidPhoneShowsTheServersMessage() {
        openAgents()
        invite("12345")
        scrollUntil("شمارهٔ موبایل نامعتبر است.")
        // A count of zero shows that nothing was stored for the rejected number.
        assertEquals(0, synchronized(stub.state) { stub.state.agencyInvites.size })
    }

    @Test
    fun approvingAJoinRequestAddsTheAgent() {
        // The join request is seeded under the lock before launch, so the agents screen finds it
        // on its first load.
        synchronized(stub.state) { stub.state.agencyInvites += AgencyInvite(1, 1, "09120000004", "سارا کریمی", "request") }
        openAgents()
        scrollTo("درخواست همکاری · ۰۹۱۲۰۰۰۰۰۰۴")
        tap("تأیید")
        // until reads user 4 under the lock; that user's row then shows zero for both counts.
        until { stub.state.user(4)!!.agency == "املاک کوانویک" }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("بازدید ۰ · ارتقا ۰")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("agent", stub.state.user(4)!!.role)
    }

    @Test
    fun allocatedCreditsMoveFromTheAgencyToTheAgent() {
        openAgents()
        tap("اعتبار")
        // Restricted to fields inside the dialog, because the agents screen behind it has its own
        // invite field that would otherwise match first.
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextInput("3")
        compose.onNodeWithText("تخصیص").performClick()
        // Worked numbers: the agent's first count goes from 0 to 3 and the agency's from ten to
        // seven, so both sides of the move are checked.
        scrollUntil("بازدید ۳ · ارتقا ۳")
        scrollUntil("بازدید: ۷")
        // The agent's own panel has them to spend.
        scenario?.close()
        // Phone 09120000002 has to be the agent credited above, whose seller panel must then show
        // three.
        launch(asPhone = "09120000002")
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        compose.onNodeWithContentDescription("حساب من").performClick()
        compose.onNodeWithText("پیشخوان فروشنده").performClick()
        waitFor("اعتبار تور: ۳")
    }

    @Test
    fun offboardingDryRunShowsCountsThenTheRunMovesTheListings() {
        // Counts taken before the run: listings held by agent 2, and the conversations that agent
        // belongs to. The prompt check below splits these into chats tied to a listing and chats
        // not tied to one.
        val (listings, chats) = synchronized(stub.state) {
            stub.state.listings.count { it.agentId == 2 } to stub.state.conversations.filter { 2 in it.members }
        }
        openAgents()
        tap("خروج")
        // The dry-run prompt must quote these exact counts, found as a substring of its longer
        // sentence.
        waitForPart("با این کار ${fa(listings)} آگهی، ${fa(chats.count { it.listingId != null })} استعلام و ${fa(chats.count { it.listingId == null })} گفتگو")
        // Right after the prompt, agent 2 still holds all its listings, so the dry run changed
        // nothing.
        assertEquals(listings, synchronized(stub.state) { stub.state.listings.count { it.agentId == 2 } })
        compose.onNodeWithText("انتقال و خروج").performClick()
        scrollUntil("هنوز مشاوری در آژانس شما نیست.")
        // After the run, user 10 holds exactly that many listings, which requires user 10 to have
        // held none before. User 2 is also left with no agency.
        assertEquals(listings, synchronized(stub.state) { stub.state.listings.count { it.agentId == 10 } })
        assertEquals(null, stub.state.user(2)!!.agency)
    }

    @Test
    fun profileSavesAndNamesTheFieldsTheServerIgnored() {
        openFromProfile(owner, "پروفایل آژانس")
        waitFor("املاک کوانویک")
        scrollTo("ایمیل")
        // The field is picked by its label together with the edit action, because the form has
        // several text fields.
        compose.onNode(hasSetTextAction() and hasText("ایمیل")).performTextInput("info@quanevik.example")
        tap("ذخیره")
        scrollUntil("پروفایل آژانس ذخیره شد.")
        assertEquals("info@quanevik.example", synchronized(stub.state) { stub.state.agencies[0].profile["email"] })
        scrollTo("وب‌سایت")
        compose.onNode(hasSetTextAction() and hasText("وب‌سایت")).performTextInput("not a site")
        tap("ذخیره")
        // The rejected website value is not stored; the screen names it by its label after the
        // save.
        scrollUntil("این فیلدها معتبر نبودند و ذخیره نشدند: وب‌سایت")
    }

    @Test
    fun invitedUserAcceptsAndBecomesAnAgent() {
        openAgents()
        invite("09120000001")
        scrollUntil("دعوت‌شده · ۰۹۱۲۰۰۰۰۰۰۱")
        // The owner's activity is closed before the invited phone launches, since launch replaces
        // the saved session token.
        scenario?.close()
        openFromProfile("09120000001", "پیوستن به آژانس")
        waitFor("دعوت\u200cهای شما")
        tap("پذیرش")
        waitForFlash("به آژانس املاک کوانویک پیوستید")
        until { stub.state.user(1)!!.agency == "املاک کوانویک" }
        assertEquals("agent", stub.state.user(1)!!.role)
    }
}
