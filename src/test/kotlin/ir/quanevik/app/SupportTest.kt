/*
 * Drives the support desk screens under Robolectric against the stub server, signed in as the seed
 * user with id 3, the id the tests later look for as message sender and request owner. Each test
 * launches the app through openProfile, reaches a screen by tapping its visible Persian labels,
 * acts there and then checks both the screen (waitFor, waitForFlash) and stub.state, which the app
 * changes over HTTP. Changes that come from a click are awaited with until, because the click
 * returns before the request ends. A read of stub.state made once after an action is taken under
 * synchronized(stub.state). openTicket and openRow build on openProfile, so a test starts with one
 * of them, or, for the admin case, repeats its steps.
 */
package ir.quanevik.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ir.quanevik.app.ui.components.fa
import ir.quanevik.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The support desk from MainActivity against the stand-in, signed in as the seed's support agent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp-xhdpi")
class SupportTest : AppTest() {

    /**
     * Waits for the home screen text before tapping the account icon, then waits for the desk
     * button so that every caller starts on a loaded profile.
     */
    private fun openProfile() {
        launch(asPhone = "09120000003")
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        compose.onNodeWithContentDescription("حساب من").performClick()
        waitFor("باز کردن میز پشتیبانی")
    }

    private fun openTicket(user: String, filter: String? = null) {
        openProfile()
        compose.onNodeWithText("باز کردن میز پشتیبانی").performClick()
        // With a filter, the queue tab of that name is tapped first, since the seed's closed
        // ticket is listed only under the closed tab.
        filter?.let { waitFor(it); compose.onNodeWithText(it).performClick() }
        waitFor(user)
        compose.onNodeWithText(user).performClick()
        // Waits for a label of the ticket screen, so callers start on an open ticket.
        waitFor("درخواست ویدیو")
    }

    private fun openRow(row: String) {
        openProfile()
        tap(row)
    }

    /**
     * getValue throws if the id is missing, so a wrong id fails the test instead of giving null; 5
     * is the seed's closed ticket and 4 the open one whose conversation gets the reply.
     */
    private fun ticket(id: Int) = stub.state.supportTickets.getValue(id)

    /** Opens the seed's closed ticket and reopens it. */
    private fun reopenClosedTicket() {
        openTicket("مریم احمدی", filter = "بسته")
        waitFor("بازکردن دوباره")
        compose.onNodeWithText("بازکردن دوباره").performClick()
        // The reopen is checked in the stub, because the label alone does not show that the
        // request ended.
        until { ticket(5).status == "open" }
    }

    @Test
    fun profileShowsTheStats() {
        openProfile()
        // First replies of 12 and 30 minutes; the one rated ticket was rated good.
        waitFor("۲۱ دقیقه")
        waitFor("۱۰۰٪")
    }

    @Test
    fun queueShowsTicketsByFilter() {
        openProfile()
        compose.onNodeWithText("باز کردن میز پشتیبانی").performClick()
        waitFor("سارا کریمی")
        waitFor("علی رضایی")
        compose.onNodeWithText("بسته").performClick()
        waitFor("مریم احمدی")
        // Checks at once, without waiting, that the user with only an open ticket has no row under
        // the closed tab.
        assertTrue(compose.onAllNodes(hasText("سارا کریمی")).fetchSemanticsNodes().isEmpty())
        // The closed ticket's user is also listed under the agent's own tickets.
        compose.onNodeWithText("تیکت‌های من").performClick()
        waitFor("مریم احمدی")
    }

    @Test
    fun replyReachesTheServer() {
        openTicket("سارا کریمی")
        waitFor("باز هم نیامد، حالا چه کنم؟")
        // The ticket screen has two text fields, the listing id at index 0 and the reply box at
        // index 1, so the wait is for both before index 1 is used.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > 1 }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("سرویس پیامک را بررسی کردیم.")
        compose.onNodeWithText("ارسال").performClick()
        // Conversation 4 and sender 3 prove the reply was stored as the agent's message on this
        // ticket, not only drawn on screen.
        until { stub.state.messages.any { it.conversationId == 4 && it.senderId == 3 && it.text == "سرویس پیامک را بررسی کردیم." } }
        waitFor("سرویس پیامک را بررسی کردیم.")
    }

    @Test
    fun linkReopenAndFollowupChangeTheTicket() {
        reopenClosedTicket()
        // Field 0 takes a listing id; 1 is an id the link test expects to exist.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("1")
        tapUntil("اتصال به آگهی") { ticket(5).refType == "listing" && ticket(5).refId == 1 }
        tapUntil("یادآوری فردا") { ticket(5).followupAt != null }
        waitFor("برداشتن یادآوری")
    }

    @Test
    fun linkToAMissingListingShowsTheServersMessage() {
        openTicket("سارا کریمی")
        // 999 is no listing, so the server's message is shown and ticket 4 keeps refType "none".
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("999")
        compose.onNodeWithText("اتصال به آگهی").performClick()
        waitForFlash("آگهی با این شناسه پیدا نشد.")
        assertTrue(synchronized(stub.state) { ticket(4).refType == "none" })
    }

    @Test
    fun accessRequestIsApprovedWithTheUsersCode() {
        openRow("درخواست‌های دسترسی من")
        waitFor("تأیید دستی")
        // Read out and typed on a Persian keyboard.
        val code = StubServer.totp(stub.state.user(4)!!.totpSecret!!, System.currentTimeMillis()).fa()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("تأیید دستی").performClick()
        // accessRequests[1] is the request on this screen; index 0 is the one the admin test
        // approves.
        until { stub.state.accessRequests[1].status == "approved" }
    }

    @Test
    fun wrongApprovalCodeIsRefusedWithTheServersMessage() {
        openRow("درخواست‌های دسترسی من")
        waitFor("تأیید دستی")
        compose.onNode(hasSetTextAction()).performTextInput("000000")
        compose.onNodeWithText("تأیید دستی").performClick()
        waitForFlash("کد تأیید کاربر درست نیست؛ دسترسی داده نشد.")
        // After a wrong code the request stays at "needs2fa" and can still be approved with the
        // right one.
        assertTrue(synchronized(stub.state) { stub.state.accessRequests[1].status == "needs2fa" })
    }

    @Test
    fun userChatsNeedAnApprovedRequest() {
        openTicket("سارا کریمی")
        // Without an approved request the user's chats show a notice in place of the chats, and
        // the loop runs until it appears.
        tapUntil("گفتگوهای کاربر") { compose.onAllNodes(hasText("برای دیدن گفتگوهای کاربر، دسترسی تأییدشده لازم است.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("درخواست دسترسی").performClick()
        // Asking for access creates a pending "chats" request from agent 3 for user 4.
        until { stub.state.accessRequests.any { it.supportId == 3 && it.userId == 4 && it.kind == "chats" && it.status == "pending" } }
    }

    @Test
    fun knowledgeBaseArticleOpens() {
        openRow("پایگاه دانش و چک‌لیست")
        waitFor("کد ورود نمی‌آید")
        compose.onNodeWithText("کد ورود نمی‌آید").performClick()
        // substring is set because the article's text holds this sentence among others.
        waitFor("ورود با کد Authenticator را پیشنهاد دهید", substring = true)
    }

    @Test
    fun healthShowsAFailingCheck() {
        openRow("تست سلامت سرویس‌ها")
        waitFor("سرویس پیامک")
        waitFor("مشکل")
        waitFor("تأخیر در ارسال کد؛ صف ارسال ۴۲ پیام")
    }

    @Test
    fun statsChartsShowTheTicketsByState() {
        openRow("آمار تیکت‌ها")
        // Two open tickets and one closed, of three in all.
        waitFor("۲ · ۶۶٪")
        waitFor("۱ · ۳۳٪")
    }

    @Test
    fun deskButtonLabelIsDrawnInTheButtonsColour() {
        openProfile()
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult adds the node's text layouts to the list, and single() below also
        // fails if there is not exactly one.
        compose.onNodeWithText("باز کردن میز پشتیبانی").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // White on the button's dark ink, not the theme's text colour the container also had.
        assertEquals(Color.White, layouts.single().layoutInput.style.color)
    }

    @Test
    fun profileOpensSettingsAndSessions() {
        openRow("تنظیمات")
        waitFor("ظاهر برنامه")
        compose.onNodeWithContentDescription("بازگشت").performClick()
        tap("دستگاه\u200cهای من")
        waitFor("دستگاه‌های واردشده")
    }

    @Test
    fun adminDecidesAnAccessRequestInTheSupportContext() {
        // The role is raised under the lock before launch, so the profile offers the
        // support-context entry.
        synchronized(stub.state) { stub.state.user(3)!!.role = "admin" }
        // These are openProfile's steps without its wait for the desk button.
        launch(asPhone = "09120000003")
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        compose.onNodeWithContentDescription("حساب من").performClick()
        tap("ورود به زمینهٔ پشتیبانی")
        // The row and the pending-requests card carry the same title.
        scrollTo("درخواست‌های دسترسی")
        // Index 0 takes the row rather than the card of the same title, and the click is sent as a
        // semantics action.
        compose.onAllNodes(hasText("درخواست‌های دسترسی"))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor("تأیید")
        compose.onNodeWithText("تأیید").performClick()
        // Approving asks for a second confirmation before it is sent.
        compose.onNodeWithText("بله، دسترسی بده").performClick()
        until { stub.state.accessRequests[0].status == "approved" }
        compose.onNodeWithContentDescription("بازگشت").performClick()
        // The banner leaves the support context, after which the profile offers the entry again.
        tap("در زمینهٔ پشتیبانی هستید — بازگشت به پروفایل")
        waitFor("ورود به زمینهٔ پشتیبانی")
    }

    @Test
    fun reopenedTicketOffersClosing() {
        reopenClosedTicket()
        // The reopened ticket offers closing under its actions menu.
        compose.onNodeWithText("اقدامات").performClick()
        waitFor("بستن تیکت")
    }
}
