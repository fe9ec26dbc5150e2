/*
 * Drives search from the Home screen and checks the stub server's listings and saved searches
 * against what is shown. openSearch launches the app only when no scenario is running and opens
 * the search screen, and search replaces the query and submits it with the IME action. openMap
 * launches without signing in and opens the map. The area test turns two coordinates into screen
 * points with mapOffset and a fresh MapState, and draws a box around them.
 */
package ir.quanevik.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import ir.quanevik.app.data.UiPrefs
import ir.quanevik.app.ui.components.MapState
import ir.quanevik.app.ui.components.mapOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search from Home against the stand-in: filters, history, the map, a drawn area, saving a search. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SearchTest : AppTest() {
    /**
     * Titles are looked up by slug, so the tests do not depend on the seeded titles; first throws
     * if the slug is missing.
     */
    private fun title(slug: String) = stub.state.listings.first { it.slug == slug }.title

    /** Starts the app (signed in as [asPhone] if given) and opens search from Home's search box. */
    private fun openSearch(asPhone: String? = null) {
        // Launches only when no scenario is running, so a second call in the same test reopens
        // search in the same activity.
        if (scenario == null) launch(asPhone)
        waitFor("جستجو در شهر، محله یا کد ملک…")
        compose.onNodeWithText("جستجو در شهر، محله یا کد ملک…").performClick()
        // The default city label shows once the search screen has opened.
        waitFor("همهٔ شهرها")
    }

    private fun search(words: String) {
        // Clears first, so each query replaces the previous one instead of being appended to it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(words)
        // Submitting through the IME action runs the query; the history test expects this to add
        // the query to the history.
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    /** Opens the map from Home's map button and waits for the pin of the Saadat Abad listing. */
    private fun openMap() {
        // Launched directly rather than through launch(), so the map is seen signed out.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("جستجو در شهر، محله یا کد ملک…")
        compose.onNodeWithContentDescription("نقشه").performClick()
        // Waits for the Saadat Abad listing's price pin, which means markers have loaded.
        waitFor("۵۰۰ میلیون")
    }

    @Test
    fun queryWithFiltersShowsOnlyMatchingListings() {
        openSearch()
        search("تهران")
        compose.onNodeWithText("رهن و اجاره").performClick()
        compose.onNodeWithText("فیلترها").performClick()
        // The first node with this label is taken, since the label can appear more than once on
        // the filter sheet.
        compose.onAllNodesWithText("۲+")[0].performClick()
        compose.onNodeWithText("نمایش نتایج").performScrollTo().performClick()
        // With rent, 2+ rooms and Tehran, exactly one listing must remain.
        waitFor("۱ آگهی")
        compose.onNodeWithText(title("saadat-abad-rent-90")).assertExists()
        compose.onNodeWithText(title("jordan-office")).assertDoesNotExist()
    }

    @Test
    fun historyKeepsTheLastQueries() {
        openSearch()
        search("ونک")
        search("شیراز")
        // Clearing the field brings back the history list.
        compose.onNode(hasSetTextAction()).performTextClearance()
        waitFor("جستجوهای اخیر")
        // The newest query comes first.
        assertEquals(listOf("شیراز", "ونک"), UiPrefs.searchHistory(context))
        // Closes search with back, so the next openSearch reopens it in the same activity and
        // shows the stored history.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openSearch()
        compose.onNodeWithText("ونک").assertExists()
    }

    @Test
    fun mapShowsMarkersForTheListingsInItsBounds() {
        openMap()
        // This price's listing lies outside the map's starting bounds, so it must have no pin.
        compose.onNodeWithText("۲۸ میلیارد").assertDoesNotExist()
        // Vanak and Jordan lie close together: one counted pin, which a tap zooms into.
        compose.onNodeWithText("۲").performClick()
        waitFor("۱۲٫۵ میلیارد")
        compose.onNodeWithText("۱۲٫۵ میلیارد").performClick()
        waitFor(title("vanak-135"))
    }

    @Test
    fun drawnAreaNarrowsTheResults() {
        openMap()
        compose.onNodeWithText("رسم محدوده").performClick()
        compose.onNodeWithContentDescription("محدودهٔ جستجو را روی نقشه بکشید").performTouchInput {
            // A box around the Vanak and Jordan listings, which leaves out the rest of Tehran.
            val a = mapOffset(MapState(), 35.7575, 51.41, width, height, this)
            val b = mapOffset(MapState(), 35.765, 51.42, width, height, this)
            // Each side of the box is pushed out by 15dp, so the pins sit inside it rather than on
            // its edge.
            val m = 15.dp.toPx()
            val (left, right, top, bottom) = listOf(minOf(a.x, b.x) - m, maxOf(a.x, b.x) + m, minOf(a.y, b.y) - m, maxOf(a.y, b.y) + m)
            // One continuous stroke traces the box and returns to its first corner, closing the
            // shape.
            down(Offset(left, top)); moveTo(Offset(right, top)); moveTo(Offset(right, bottom)); moveTo(Offset(left, bottom)); moveTo(Offset(left, top)); up()
        }
        // Only the two listings inside the box may remain.
        waitFor("۲ آگهی در این نما")
        compose.onNodeWithText("فهرست").performClick()
        waitFor("۲ آگهی")
        compose.onNodeWithText(title("saadat-abad-rent-90")).assertDoesNotExist()
    }

    @Test
    fun saveThisSearchCreatesItOnTheStandInOnce() {
        openSearch(asPhone = "09120000001")
        compose.onNodeWithText("خرید").performClick()
        waitFor("۴ آگهی")
        compose.onNodeWithText("ذخیرهٔ این جستجو").performClick()
        // Waits under the state lock for user 1's saved search with exactly the params deal=sale.
        compose.waitUntil(15_000) { synchronized(stub.state) { stub.state.savedSearches.any { it.userId == 1 && it.params == "deal=sale" } } }
        // A second save of the same search must be refused with a message.
        compose.onNodeWithText("ذخیرهٔ این جستجو").performClick()
        waitFor("این جستجو قبلاً ذخیره شده است.")
        // Still one saved search after the second tap.
        assertEquals(1, stub.state.savedSearches.size)
    }

    @Test
    fun savingSignedOutAsksForLogin() {
        openSearch()
        compose.onNodeWithText("ذخیرهٔ این جستجو").performClick()
        // Signed out, saving must open the login flow and store nothing.
        waitFor("ادامه")
        assertEquals(0, stub.state.savedSearches.size)
    }

    @Test
    fun noResultsShowsTheEmptyState() {
        openSearch()
        search("قصر بلورین")
        // The empty-state message for a query that matches no listing.
        waitFor("آگهی\u200cای پیدا نشد")
    }
}
