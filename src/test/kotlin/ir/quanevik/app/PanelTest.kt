/*
 * Exercises the seller panel through the UI as the seeded agent, or another seeded phone, and
 * checks each action's effect in the stub server's state and on screen. openPanel signs in and
 * opens the panel from the account tab, and click waits for text, picks the index-th match and
 * scrolls it into view. Payment is simulated in two steps: the app opens the gateway URL as an
 * outside activity, then payReturns feeds the return deep link to PaymentReturn.consume. The
 * server state is sometimes changed in between to flip the outcome.
 */
package ir.quanevik.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ir.quanevik.app.data.PaymentReturn
import ir.quanevik.stubs.Collab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** The seller panel against the stand-in: listings and their actions, leads, plans, wallet, collaborations. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelTest : AppTest() {
    /** Waits for [text], then clicks the [index]th node showing it, scrolled into view first when it sits in a list. */
    private fun click(text: String, index: Int = 0, substring: Boolean = false) {
        // Pass substring when the label is only part of a node's text, such as a price or balance
        // inside a button.
        waitFor(text, substring)
        // performScrollTo throws for nodes outside a scrollable container; that failure is ignored
        // and the click still happens.
        compose.onAllNodes(hasText(text, substring))[index].apply { runCatching { performScrollTo() } }.performClick()
    }


    /** Signs in as [phone] and opens the panel from the account tab. */
    private fun openPanel(phone: String = "09120000002") {
        // The default phone is the seeded agent, user 2, whose listing 7 and credits the tests
        // check.
        launch(asPhone = phone)
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        compose.onNodeWithContentDescription("حساب من").performClick()
        compose.onNodeWithText("پیشخوان فروشنده").performClick()
        // The panel's title showing means the panel screen has opened.
        waitFor("پیشخوان")
    }

    @Test
    fun panelShowsTheSellersListingsAndLeads() {
        openPanel()
        waitFor("پیش‌فروش آپارتمان معالی‌آباد")
        click("استعلام‌ها")
        waitFor("حسین مرادی")
        waitFor("آپارتمان ۱۳۵ متری ونک")
    }

    @Test
    fun leadStageChangeAndNoteAreSaved() {
        openPanel()
        click("استعلام‌ها")
        waitFor("حسین مرادی")
        click("بازدید")
        // Lead 1 is the seeded lead; the stage button's text maps to the server-side value visit.
        until { stub.state.leads.first { it.id == 1 }.stage == "visit" }
        waitFor("مرحله به «بازدید» تغییر کرد.")
        // The note field is expected to be the only editable node on the leads tab; onNode fails
        // if there are more.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("مشتری جدی است")
        click("ثبت یادداشت")
        // auto is false only for a typed note, which separates it from any note the server records
        // for the stage change.
        until { stub.state.leadNotes.any { it.leadId == 1 && it.text == "مشتری جدی است" && !it.auto } }
        waitFor("مشتری جدی است")
    }

    @Test
    fun bumpSpendsACreditAndStartsTheCooldown() {
        openPanel()
        waitFor("پیش‌فروش آپارتمان معالی‌آباد")
        click("نردبان")
        // Listing 7 appears in bumpedAt once the server has accepted the bump.
        until { 7 in stub.state.bumpedAt }
        waitFor("نردبان بعدی", substring = true)
        // Remaining bump credits for user 2 after spending one.
        assertEquals(2, stub.state.credits[2]!!.bump)
    }

    /** Opens the share dialog of the newest listing and invites [phone]. */
    private fun inviteColleague(phone: String) {
        openPanel()
        waitFor("پیش‌فروش آپارتمان معالی‌آباد")
        // Opens the share dialog of listing 7, the first listing shown in the panel.
        click("همکاری")
        compose.onNode(hasSetTextAction()).performTextInput(phone)
        click("فرستادن دعوت")
    }

    @Test
    fun shareWithAColleagueCreatesThePendingInvite() {
        inviteColleague("09120000001")
        // The invite for the user behind 09120000001, user 1, must be stored as pending on listing
        // 7.
        until { stub.state.collabs.any { it.listingId == 7 && it.userId == 1 && it.status == "pending" } }
        waitFor("دعوت فرستاده شد. تا نپذیرد، نامش پای فایل نمی‌رود.")
        waitFor("علی رضایی")
    }

    @Test
    fun inviteOfAnUnknownNumberShowsTheServersMessage() {
        inviteColleague("09129999999")
        waitFor("کاربری با این شماره پیدا نشد.")
        // An unknown number must create no collaboration at all.
        assertEquals(0, stub.state.collabs.size)
    }

    private fun payReturns(id: Int) =
        scenario!!.onActivity { PaymentReturn.consume(Intent(Intent.ACTION_VIEW, Uri.parse("pelak724://pay?id=$id"))) }

    @Test
    fun boughtPlanOpensTheGatewayAndShowsUnpaidThenPaid() {
        openPanel()
        click("پکیج‌ها")
        // A substring match, because the buy button's text also carries the rest of the price.
        click("خرید · ۴۹۰", substring = true)
        waitFor("درگاه پرداخت باز شد؛ پس از پرداخت به برنامه برمی‌گردید.")
        // single asserts that exactly one payment was created by the purchase.
        val payment = synchronized(stub.state) { stub.state.payments.single() }
        assertEquals("plan:1", payment.item)
        // The gateway must be opened as an outside activity whose data is the stub's /pay/{id}
        // URL.
        scenario!!.onActivity { assertEquals("${stub.baseUrl}/pay/${payment.id}", shadowOf(it).nextStartedActivity.dataString) }
        payReturns(payment.id)
        // The first return comes while the payment is still unpaid, so it must not be confirmed.
        waitFor("پرداخت تأیید نشد.")
        // Marks the payment paid under the state lock, as the gateway would, before the second
        // return.
        synchronized(stub.state) { payment.paid = true }
        payReturns(payment.id)
        waitFor("پرداخت با موفقیت انجام شد.")
        // The paid plan must now show as the account's subscription.
        waitFor("اشتراک: پایه", substring = true)
    }

    @Test
    fun walletShowsBalanceAndHistory() {
        openPanel()
        // The wallet button's label includes the balance, so only its prefix is matched.
        click("کیف پول:", substring = true)
        waitFor("۳۸۰٬۰۰۰")
        scrollTo("خرید اعتبار نردبان", substring = true)
        scrollTo("شارژ کیف پول", substring = true)
    }

    @Test
    fun acceptingACollaborationSavesItAndOpensTheListing() {
        // Seeds an invite to user 1 on listing 1 with a 40% share and no edit right.
        synchronized(stub.state) { stub.state.collabs += Collab(1, listingId = 1, userId = 1, sharePercent = 40, canEdit = false) }
        // Signs in as user 1, the invited colleague, instead of the agent.
        openPanel("09120000001")
        click("فایل‌های مشترک")
        waitFor("آپارتمان ۱۳۵ متری ونک")
        click("پذیرش")
        // single also checks that accepting adds no second row.
        until { stub.state.collabs.single().status == "accepted" }
        waitFor("›  باز کردن")
    }

    @Test
    fun virtualTourWithoutCreditShowsItsMessageAndLeadsToPackages() {
        openPanel()
        waitFor("پیش‌فروش آپارتمان معالی‌آباد")
        scrollTo("درخواست تور ۳۶۰", substring = true)
        // User 2 has no tour credit, so the request must be refused on the app side.
        click("درخواست تور ۳۶۰")
        waitFor("اعتبار تور ۳۶۰ ندارید؛ از بخش پکیج‌ها اعتبار بخرید.")
        // The refused request must leave tourRequests empty on the server.
        assertEquals(emptySet<Int>(), stub.state.tourRequests)
        click("خرید اعتبار تور")
        // The buy link leads to the packages page, which shows a tour credit of 0.
        waitFor("اعتبار تور ۳۶۰: ۰")
    }
}
