/*
 * Runs the app through MainActivity against a fresh StubServer and covers the start-up paths:
 * served home sections, SMS and second-factor login, favourites, maintenance and required-update
 * gates, payment and notification intents, and back navigation. Tests set stub.state before launch
 * so the first fetch sees it. They then check the outcome in stub.state, in SessionStore, or in
 * the shadow application's started activities. The update tests call tapUpdate and then
 * tapUpdateAgain in that order: the first raises the gate and clears FileProvider's cache, and the
 * second taps and polls for the intent that follows.
 */
package ir.quanevik.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import ir.quanevik.app.data.AppPrefs
import ir.quanevik.app.data.PushCore
import ir.quanevik.app.data.SessionStore
import ir.quanevik.stubs.Notice
import ir.quanevik.stubs.Payment
import ir.quanevik.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The app from MainActivity against the stand-in server: start, login, saved, gates, theme, back. */
@RunWith(RobolectricTestRunner::class)
class AppRootTest : AppTest() {
    private val heroTitle = "خانهٔ بعدی‌تان را پیدا کنید"
    /**
     * Recomputed from stub.state on every read; maxBy throws if the server holds no listings.
     */
    private val newestTitle get() = stub.state.listings.maxBy { it.createdAt }.title

    @Test
    fun startShowsServedHomeSections() {
        launch()
        waitFor(heroTitle)
        scrollTo("تازه‌ترین آگهی‌ها")
        // The newest listing by createdAt must be reachable below the newest-listings section
        // header.
        scrollTo(newestTitle)
    }

    /** From a fresh start, the account tab's login up to the SMS-code step. */
    private fun askCodeFor(phone: String) {
        launch()
        waitFor(heroTitle)
        compose.onNodeWithContentDescription("حساب من").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(phone)
        compose.onNodeWithText("ادامه").performClick()
        // Leaves the screen on the code step, where callers type into the only text field shown.
        waitFor("کد پیامک‌شده را وارد کنید")
    }

    @Test
    fun loginWithSmsCodeStoresTokenAndWrongCodeShowsError() {
        askCodeFor("09120000001")
        // The code the server issued during askCodeFor, read straight from its state.
        val code = stub.state.otpCodes["09120000001"]!!
        // The wrong code always differs from the real one: if the real code is 111111 this sends
        // 222222, otherwise it sends 111111.
        val wrong = if (code == "111111") "222222" else "111111"
        compose.onNode(hasSetTextAction()).performTextInput(wrong)
        waitFor("کد وارد شده نادرست است.")
        assertNull(SessionStore(context).token)
        // performTextInput appends, so the wrong code is cleared before the real one is typed.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.waitUntil(15_000) { SessionStore(context).token != null }
        // The saved token must map to user id 1, the user with phone 09120000001.
        assertEquals(1, stub.state.sessions[SessionStore(context).token])
    }

    @Test
    fun secondFactorCompletesLogin() {
        askCodeFor("09120000004")
        compose.onNode(hasSetTextAction()).performTextInput(stub.state.otpCodes["09120000004"]!!)
        waitFor("کد ۶ رقمی را از اپ Authenticator خود وارد کنید")
        val secret = stub.state.userByPhone("09120000004")!!.totpSecret!!
        // Computes the current code from the user's seeded secret with StubServer.totp at
        // wall-clock time.
        compose.onNode(hasSetTextAction()).performTextInput(StubServer.totp(secret, System.currentTimeMillis()))
        compose.waitUntil(15_000) { SessionStore(context).token != null }
        assertNotNull(stub.state.sessions[SessionStore(context).token])
    }

    @Test
    fun savedListsTheUsersFavourites() {
        launch(asPhone = "09120000001")
        waitFor(heroTitle)
        compose.onNodeWithContentDescription("ذخیره‌ها").performClick()
        // The title of user 1's first favourite, found through its listing id.
        val favourite = stub.state.favoritesOf(1).first().let { stub.state.listing(it)!!.title }
        scrollTo(favourite)
    }

    @Test
    fun maintenanceShowsItsScreenUntilRetryFindsItOver() {
        stub.state.maintenance = true
        launch()
        waitFor("در حال به‌روزرسانی سامانه")
        // The flag is cleared before the retry tap, so the next request finds maintenance over.
        stub.state.maintenance = false
        compose.onNodeWithText("تلاش دوباره").performClick()
        waitFor(heroTitle)
    }

    @Test
    fun requiredUpdateCannotBePutOff() {
        stub.state.latestVersion = "3.1.0"
        stub.state.updateRequired = true
        launch()
        waitFor("نسخهٔ تازه 3.1.0")
        compose.onNodeWithText("به‌روزرسانی").assertExists()
        // With updateRequired set, the put-off button must not be composed at all.
        compose.onNodeWithText("بعداً").assertDoesNotExist()
    }

    /** With a required update on the stand-in, taps update and returns the app's next started activity. */
    private fun tapUpdate(): Intent {
        stub.state.latestVersion = "3.1.0"
        stub.state.updateRequired = true
        launch()
        waitFor("نسخهٔ تازه 3.1.0")
        // FileProvider keeps the paths of the first test's cache for the whole run; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return tapUpdateAgain()
    }

    /** Taps update on the gate once it can be tapped, and returns the app's next started activity. */
    private fun tapUpdateAgain(): Intent {
        // Waits for the button to be enabled, since a tap before that would not start the
        // download.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("به‌روزرسانی") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("به‌روزرسانی").performClick()
        // The download reports progress through the main looper, which waitForIdle runs.
        val end = System.currentTimeMillis() + 15_000
        var next: Intent? = null
        // Polls every 50 ms for up to 15 s, letting the main looper run each time.
        // nextStartedActivity hands over each started intent once, so only new starts are seen,
        // and next!! fails the test if none came.
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            compose.waitForIdle()
            next = shadowOf(context as Application).nextStartedActivity
        }
        return next!!
    }

    @Test
    fun updateDownloadReachesTheInstaller() {
        val install = tapUpdate()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://ir.quanevik.app.fileprovider/updates/app-3.1.0.apk", install.data.toString())
        // Infix and binds tighter than !=, so this reads (flags and
        // FLAG_GRANT_READ_URI_PERMISSION) != 0.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached file must hold exactly the bytes served as the update package.
        assertEquals("stand-in release package", File(context.cacheDir, "updates/app-3.1.0.apk").readText())
    }

    @Test
    fun updateTappedAgainAfterLeavingTheInstallerStartsItAgain() {
        val first = tapUpdate()
        // Back from the installer without installing: the gate still stands.
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The second tap must start an intent for the same file URI as the first.
        assertEquals(first.data, tapUpdateAgain().data)
    }

    @Test
    fun failedUpdateDownloadOpensTheDownloadPage() {
        // With no package served the download fails, and the app falls back to a page view.
        stub.state.updatePackage = null
        val page = tapUpdate()
        assertEquals("${stub.baseUrl}/download/app.apk", page.data.toString())
        // A null type tells this page view apart from the installer intent.
        assertNull(page.type)
    }

    @Test
    fun paymentReturnAsksTheServerAndReportsUnpaid() {
        val payment = Payment(1, 1, "plan:1").also { stub.state.payments += it }
        // The clock is held before launch, since the result message may appear during start.
        compose.mainClock.autoAdvance = false
        // The deep link carries the payment's id as its id query parameter.
        launch(asPhone = "09120000001", intent = Intent(Intent.ACTION_VIEW, Uri.parse("pelak724://pay?id=${payment.id}")))
        waitForFlash("پرداخت تأیید نشد.")
    }

    @Test
    fun tappedNotificationIsAcknowledgedOnce() {
        val notice = Notice(7, 1, "آگهی شما تأیید شد").also { stub.state.notices += it }
        launch(asPhone = "09120000001", intent = Intent(context, MainActivity::class.java).putExtra("ih_push_notification_id", notice.id))
        compose.waitUntil(15_000) { synchronized(stub.state) { notice.read } }
        // A second markAcked for the same id must return false, which shows the tap handling
        // already recorded it.
        assertEquals(false, PushCore.markAcked(context, notice.id))
    }

    @Test
    fun backFromPushedScreenReturns() {
        launch()
        waitFor(heroTitle)
        compose.onNodeWithText("جستجو در شهر، محله یا کد ملک…").performClick()
        waitFor("همهٔ شهرها")
        // Back is pressed through the dispatcher on the activity's thread.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(heroTitle)
        compose.onNodeWithText("همهٔ شهرها").assertDoesNotExist()
    }
}
