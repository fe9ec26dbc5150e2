/*
 * Opens listing and project pages, either through the home list or through openLink's banner path,
 * and checks the detail screen against StubServer state and AppPrefs. start launches, signed in
 * when given a phone, and waits for the home title before any link is opened. The seeded slugs
 * must exist. The tests expect vanak-135 to be listing 1 with agent user 2.
 */
package ir.quanevik.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ir.quanevik.app.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Listing detail and what hangs off it: favourite, chat, compare, reviews, projects. Native graphics for the chat it opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailTest : AppTest() {
    private fun start(asPhone: String? = null) {
        launch(asPhone)
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
    }

    @Test
    fun detailFromHomeShowsTitlePriceAndFeatures() {
        start()
        // The newest listing by createdAt, which the home screen's newest section shows.
        val newest = stub.state.listings.maxBy { it.createdAt }
        scrollTo(newest.title)
        compose.onAllNodes(hasText(newest.title))[0].performClick()
        // The first price line StubServer computes for this listing must appear on the detail
        // screen.
        waitFor(stub.priceLines(newest).first())
        scrollTo("امکانات")
        scrollTo("آسانسور")
        // Opening the detail puts its slug first in the recent visits.
        assertEquals(newest.slug, AppPrefs.recentVisits(context).first().slug)
    }

    @Test
    fun favouriteTogglesOnTheServerAndKeepsItsNote() {
        start(asPhone = "09120000004")
        openLink("/property/vanak-135")
        waitFor("تهران، ونک")
        tap("ذخیره")
        waitFor("ذخیره شد")
        // The favourite is checked on the server under its lock, as listing 1 in user 4's
        // favourites.
        compose.waitUntil(15_000) { synchronized(stub.state) { 1 in stub.state.favoritesOf(4) } }
        tap("افزودن یادداشت")
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Replacement rather than input, so any existing note text is overwritten.
        compose.onNode(hasSetTextAction()).performTextReplacement("نزدیک مترو")
        tap("ذخیره")
        // The note is read from AppPrefs by slug right after saving, so it is kept on the device.
        assertEquals("نزدیک مترو", AppPrefs.noteFor(context, "vanak-135"))
        tap("ذخیره شد")
        // Tapping the saved state again removes listing 1 from the server's favourites.
        compose.waitUntil(15_000) { synchronized(stub.state) { 1 !in stub.state.favoritesOf(4) } }
    }

    @Test
    fun chatFromDetailStartsAConversationWithTheAgent() {
        start(asPhone = "09120000004")
        openLink("/property/vanak-135")
        waitFor("تهران، ونک")
        tap("گفتگو")
        waitFor("سلام، دربارهٔ آگهی «آپارتمان ۱۳۵ متری ونک» تماس گرفتم.")
        // The new conversation has exactly users 4 and 2 as members and is tied to listing 1.
        assertTrue(synchronized(stub.state) { stub.state.conversations.any { it.members == setOf(4, 2) && it.listingId == 1 } })
    }

    @Test
    fun compareShowsBothListings() {
        start()
        openLink("/property/vanak-135")
        waitFor("تهران، ونک")
        tap("مقایسه")
        openLink("/property/jordan-office")
        waitFor("دفتر کار ۱۲۰ متری جردن")
        tap("مقایسه")
        tap("دیدن مقایسه")
        // The compare screen counts both added listings.
        waitFor("۲ ملک")
        compose.onNodeWithText("آپارتمان ۱۳۵ متری ونک").assertExists()
        compose.onNodeWithText("دفتر کار ۱۲۰ متری جردن").assertExists()
    }

    @Test
    fun submittedReviewShowsInTheListAndAverage() {
        start(asPhone = "09120000001")
        openLink("/property/vanak-135")
        waitFor("تهران، ونک")
        tap("نظرها")
        waitFor("۴.۵ از ۵")
        // Index 1 picks the second star node. Three reviews then average 3.7, which fits a rating
        // of two added to a seeded sum of 9 from two reviews at 4.5: 11 / 3 = 3.67.
        compose.onAllNodes(hasText("☆").or(hasText("★")))[1].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("قیمت را منصفانه گفت.")
        compose.onNodeWithText("ثبت نظر").performClick()
        waitFor("قیمت را منصفانه گفت.")
        waitFor("۳.۷ از ۵")
        // Three reviews for target 2 confirms that exactly one was added to the two seeded.
        assertEquals(3, synchronized(stub.state) { stub.state.reviews.count { it.targetId == 2 } })
    }

    @Test
    fun projectPageShowsItsUnits() {
        start()
        openLink("/project/niavaran-residence")
        waitFor("برج مسکونی نیاوران")
        scrollTo("واحد سه‌خوابه")
        // The project page must reach both its units and, further down, its payment plan.
        scrollTo("پلان پرداخت")
    }

    @Test
    fun unknownSlugShowsTheError() {
        start()
        openLink("/property/no-such-listing")
        // A slug with no listing shows the not-found message instead of a detail page.
        waitFor("آگهی پیدا نشد")
    }
}
