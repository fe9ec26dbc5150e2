/*
 * Fills the listing form through the UI as the seeded agent and checks what lands in the stub
 * server's listings and uploads, plus the form's own messages. click and type find nodes by
 * visible text or placeholder and scroll them into view, and addPhoto answers the app's picker
 * with Robolectric's result shadow, since no real picker runs. openNewForm signs in and opens an
 * empty form. Most tests then step through the numbered pages with the next button or jump to a
 * page by its label. One test calls ListingDraft.fromEdit and toJson directly, with no UI.
 */
package ir.quanevik.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ir.quanevik.app.data.ListingDraft
import ir.quanevik.stubs.StubServer
import ir.quanevik.stubs.photos
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The listing form against the stand-in: create, edit, required fields, photos, quality and the map picker. */
@RunWith(RobolectricTestRunner::class)
class ListingFormTest : AppTest() {
    /**
     * The title field's placeholder, which is used to locate the field while it is still empty.
     */
    private val titleHint = "مثلاً آپارتمان ۱۲۰ متری نوساز"

    private fun click(text: String) {
        waitFor(text)
        // Takes the first match when a label appears more than once. performScrollTo fails for a
        // node outside a scrollable container, so its failure is ignored and the click still
        // happens.
        compose.onAllNodes(hasText(text))[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Types into the empty field showing [placeholder]. */
    private fun type(placeholder: String, text: String) {
        waitFor(placeholder)
        // Only nodes with a set-text action qualify, so a plain label with the same text is
        // skipped. The placeholder may sit on the field itself or on a child node, so both are
        // matched.
        compose.onNode(hasSetTextAction() and (hasText(placeholder) or hasAnyDescendant(hasText(placeholder))))
            .performScrollTo().performTextInput(text)
    }


    /** Taps "add photo" and answers the picker with the stand-in's placeholder picture. */
    private fun addPhoto() {
        click("افزودن عکس")
        // Copies placeholder.png from the stubs' classpath into a temp file; the !! fails the test
        // at once if the resource is missing.
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(StubServer::class.java.getResourceAsStream("/placeholder.png")!!.readBytes()) }
        // Requires a launched scenario. The picker intent the app started for a result is answered
        // with RESULT_OK and the file's Uri, as if the user had chosen it.
        scenario!!.onActivity { a ->
            val shadow = shadowOf(a)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
    }

    /** Opens a new listing's form from the centre button, as the seed agent. */
    private fun openNewForm() {
        // Phone 09120000002 is the seeded agent, user 2, which the save check compares against
        // agentId.
        launch(asPhone = "09120000002")
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        compose.onNodeWithContentDescription("ثبت آگهی").performClick()
        // A substring match, because the quality label also carries the current score.
        waitFor("کیفیت آگهی", substring = true)
    }

    @Test
    fun aNewListingFilledThroughTheFormIsOnTheStandInAndInThePanel() {
        openNewForm()
        type(titleHint, "آپارتمان نوساز شهرک غرب")
        click("آپارتمان")
        click("بعدی")
        type("قیمت کل (تومان)", "8500000000")
        click("بعدی")
        type("متراژ بنا (متر)", "120")
        click("بعدی")
        click("تهران")
        type("مثلاً تهران", "تهران")
        click("بعدی")
        addPhoto()
        waitFor("عکس‌ها (۱ عکس)")
        click("ثبت آگهی")
        // Each field is checked against what was typed: 8500000000 becomes price 8_500_000_000,
        // the area 120 becomes areaBuilt, and agentId 2 is the signed-in agent.
        until { stub.state.listings.any { it.title == "آپارتمان نوساز شهرک غرب" && it.agentId == 2 && it.price == 8_500_000_000 && it.areaBuilt == 120 } }
        // New listings are appended, so the last one is the listing just saved.
        val saved = synchronized(stub.state) { stub.state.listings.last() }
        // The only photo resolves against the base URL to /files/1, the first upload.
        assertEquals(listOf("${stub.baseUrl}/files/1"), saved.photos(stub.baseUrl))
        waitFor("پیشخوان")
        waitFor("آپارتمان نوساز شهرک غرب")
    }

    @Test
    fun anAmenityTickedInTheFormShowsOnTheListingsDetail() {
        openNewForm()
        type(titleHint, "آپارتمان نوساز زعفرانیه")
        click("آپارتمان")
        click("بعدی")
        type("قیمت کل (تومان)", "8500000000")
        click("بعدی")
        type("متراژ بنا (متر)", "120")
        // The amenity checkbox is on the specs page, next to the area field.
        click("استخر")
        click("بعدی")
        click("تهران")
        type("مثلاً تهران", "تهران")
        click("بعدی")
        click("ثبت آگهی")
        until { stub.state.listings.any { it.title == "آپارتمان نوساز زعفرانیه" } }
        waitFor("پیشخوان")
        // Opens the new listing's detail page by deep link, built from the slug the server
        // assigned.
        openLink("/property/${synchronized(stub.state) { stub.state.listings.last().slug }}")
        scrollTo("امکانات")
        scrollTo("استخر")
    }

    @Test
    fun editingAListingChangesItOnTheStandInAndKeepsWhatTheFormDoesNotShow() {
        launch(asPhone = "09120000002")
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        compose.onNodeWithContentDescription("حساب من").performClick()
        compose.onNodeWithText("پیشخوان فروشنده").performClick()
        waitFor("پیش‌فروش آپارتمان معالی‌آباد")
        click("ویرایش")
        // Matches only the editable field already holding the loaded title, so the replacement
        // below cannot hit the empty form.
        val title = hasSetTextAction() and hasText("پیش‌فروش آپارتمان معالی‌آباد")
        compose.waitUntil(15_000) { compose.onAllNodes(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(title).performTextReplacement("پیش‌فروش آپارتمان معالی‌آباد با تخفیف")
        // Jumps straight to the photo page, where the save button lives, skipping the pages in
        // between.
        click("۵. عکس و ویدیو")
        click("ذخیرهٔ تغییرات")
        until { stub.state.listing(7)!!.title == "پیش‌فروش آپارتمان معالی‌آباد با تخفیف" }
        val saved = synchronized(stub.state) { stub.state.listing(7)!! }
        // agentId, the province inside extra, price and has360 are all checked to survive the
        // save, so the edit must send back values it loaded rather than drop them.
        assertEquals(2, saved.agentId)
        assertEquals("فارس", saved.extra.optString("province"))
        assertTrue(saved.price != null && saved.has360)
    }

    @Test
    fun aLoadedListingsTourStatusIsSentBackAndAnUnreadableCoordinateAsUnset() {
        // lat is a string that isn't a number and lng is numeric; the tour status is a value the
        // form does not edit.
        val listing = JSONObject().put("id", 7).put("lat", "").put("lng", 51.42).put("virtualTourStatus", "requested")
        val saved = ListingDraft.fromEdit(listing, "").toJson()
        assertEquals("requested", saved.getString("virtualTourStatus"))
        // The unreadable latitude must come back as JSON null, not as 0.
        assertTrue(saved.isNull("lat"))
        assertEquals(51.42, saved.getDouble("lng"), 0.0)
    }

    @Test
    fun aMissingRequiredFieldShowsItsMessageAndSavesNothing() {
        openNewForm()
        // Pressing next on an empty form must stop on the title rule, which needs at least 8
        // characters.
        click("بعدی")
        waitFor("عنوان باید دست‌کم ۸ نویسه باشد.")
        type(titleHint, "ویلای باغ‌دار لواسان")
        click("ویلا")
        // Jumps to the last page with title and type set but no price, so only the price rule can
        // fail.
        click("۵. عکس و ویدیو")
        click("ثبت آگهی")
        waitFor("قیمت را وارد کنید.")
        // The price field's placeholder showing means the form returned to the page with the
        // missing field.
        waitFor("قیمت کل (تومان)")
        // 8 is the seeded listing count, so nothing was created.
        assertEquals(8, synchronized(stub.state) { stub.state.listings.size })
    }

    @Test
    fun aPhotoUploadAddsItToTheGalleryAndRemoveTakesItOff() {
        openNewForm()
        click("۵. عکس و ویدیو")
        addPhoto()
        waitFor("عکس‌ها (۱ عکس)")
        // The stub must have recorded the upload as image/jpeg, even though a PNG file was picked.
        until { stub.state.uploads.any { it.mime == "image/jpeg" } }
        // The delete button is clicked through its semantics action, without a touch gesture.
        compose.onNodeWithContentDescription("حذف عکس").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("عکس‌ها (۰ عکس)")
    }

    @Test
    fun theQualityFeedbackChangesAsFieldsAreFilled() {
        openNewForm()
        // Worked scores: an empty form is 0; a title adds 15 (0 → 15); the built area adds 10 (15
        // → 25).
        waitFor("کیفیت آگهی: ۰ از ۱۰۰ · ناقص")
        type(titleHint, "آپارتمان ۱۲۰ متری نوساز در شهرک غرب")
        waitFor("کیفیت آگهی: ۱۵ از ۱۰۰ · ناقص")
        click("۳. مشخصات")
        type("متراژ بنا (متر)", "120")
        waitFor("کیفیت آگهی: ۲۵ از ۱۰۰ · ناقص")
    }

    @Test
    fun aPointPickedOnTheMapFillsTheAddress() {
        openNewForm()
        click("۴. موقعیت")
        waitFor("موقعیتی انتخاب نشده")
        // Confirms the map's starting point without moving it; the address fields must then fill
        // in from that point.
        click("انتخاب این نقطه")
        waitFor("تهران، شادمان")
        waitFor("شادمان")
        // A picked location alone is worth 10 points on the empty form.
        waitFor("کیفیت آگهی: ۱۰ از ۱۰۰ · ناقص")
    }
}
