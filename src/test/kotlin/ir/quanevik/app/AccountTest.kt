/*
 * Robolectric UI tests that start the app signed in, go to the profile and exercise the screens it
 * leads to. Each test seeds stub.state where needed, opens the profile with openProfile, and taps
 * rows by their visible text. It then checks the result in the UI, the preferences, WorkManager,
 * Robolectric's shadows or the stub state. Reads of stub.state inside waits are synchronized on
 * it. The fixed 400x900dp screen keeps the profile rows within reach of taps.
 */
package ir.quanevik.app

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ir.quanevik.app.data.AppPrefs
import ir.quanevik.app.data.PushRegistrar
import ir.quanevik.app.data.PushService
import ir.quanevik.app.ui.components.DisplayPrefs
import ir.quanevik.stubs.Notice
import ir.quanevik.stubs.SavedSearch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The profile and what it leads to: settings, notifications, saved searches, sessions, content, verification. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class AccountTest : AppTest() {
    /**
     * The steps run in order: the home heading must appear before the account tab is tapped, and
     * the user's name confirms the profile has loaded before a test starts tapping.
     */
    private fun openProfile(phone: String = "09120000001") {
        launch(asPhone = phone)
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        compose.onNodeWithContentDescription("حساب من").performClick()
        waitFor("علی رضایی")
    }

    /**
     * Goes through the activity's back dispatcher, the same path as the system back button; it
     * needs a prior launch, or scenario is null.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun profileShowsTheUserAndEachRowOpensItsScreen() {
        openProfile()
        for (row in listOf(
            "پیشخوان فروشنده", "کیف پول", "همکاری‌ها", "بازدیدهای من", "تقویم بازدید", "گزارش بازدیدها", "پیوستن به آژانس", "جستجوهای ذخیره‌شده",
            "اعلان‌ها", "دستگاه‌های واردشده", "تنظیمات", "گفتگو با پشتیبانی", "وبلاگ", "دربارهٔ ما",
        )) {
            tap(row)
            // The sign-out label disappearing shows that the profile has been left; a row that
            // opens nothing makes this wait time out after 15 seconds.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("خروج از حساب")).fetchSemanticsNodes().isEmpty() }
            back()
            waitFor("علی رضایی")
        }
    }

    @Test
    fun settingsAreKeptAndTakeEffect() {
        openProfile()
        tap("تنظیمات")
        tap("روشن")
        tap("اعداد فارسی")
        tap("قفل برنامه با اثر انگشت یا رمز گوشی")
        tap("اعلان‌ها روشن باشد")
        // Each setting is checked where it is stored, and persian digits also in the in-memory
        // DisplayPrefs flag.
        assertEquals("light", AppPrefs.getString(context, AppPrefs.KEY_THEME))
        assertFalse(DisplayPrefs.persianDigits)
        assertFalse(AppPrefs.getBool(context, AppPrefs.KEY_PERSIAN_DIGITS, true))
        assertTrue(AppPrefs.getBool(context, AppPrefs.KEY_APP_LOCK, false))
        assertFalse(PushRegistrar.isEnabled(context))
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("ih_push_poll").get()
        assertTrue(work.all { it.state == WorkInfo.State.CANCELLED })
        // Turning notifications off must stop PushService, seen through the next stopped service
        // Robolectric recorded.
        assertEquals(PushService::class.java.name, shadowOf(context as Application).nextStoppedService.component!!.className)
        // The server learns of the change asynchronously, so the test waits until some device of
        // the stub is disabled.
        compose.waitUntil(15_000) { synchronized(stub.state) { stub.state.devices.values.any { !it.enabled } } }
    }

    @Test
    fun notificationOpensWhatItIsAbout() {
        // Seeded before launch so the notifications list already contains it on first load.
        stub.state.notices += Notice(11, 1, "آگهی تازه در ونک", href = "/property/vanak-135")
        openProfile()
        tap("اعلان‌ها")
        waitFor("آگهی تازه در ونک")
        tap("آگهی تازه در ونک")
        waitFor("تهران، ونک")
        // Opening the notice must also mark it read on the server.
        compose.waitUntil(15_000) { synchronized(stub.state) { stub.state.notices.single().read } }
    }

    @Test
    fun savedSearchOpensItsQueryAndDeletes() {
        stub.state.savedSearches += SavedSearch(1, 1, "آپارتمان‌های ونک", "q=ونک")
        openProfile()
        tap("جستجوهای ذخیره‌شده")
        waitFor("آپارتمان‌های ونک")
        tap("آپارتمان‌های ونک")
        waitFor("آپارتمان ۱۳۵ متری ونک")
        back()
        tap("حذف")
        compose.waitUntil(15_000) { synchronized(stub.state) { stub.state.savedSearches.isEmpty() } }
    }

    @Test
    fun otherSessionIsSignedOut() {
        // A second session for user 1 gives the devices screen a session to sign out.
        stub.state.sessions["other-phone"] = 1
        openProfile()
        tap("دستگاه‌های واردشده")
        waitFor("خروج")
        tap("خروج")
        compose.waitUntil(15_000) { synchronized(stub.state) { "other-phone" !in stub.state.sessions } }
        // After sign-out the row, and its button, must disappear.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("خروج")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun blogPostAndContentPageShowTheirText() {
        openProfile()
        tap("وبلاگ")
        waitFor("اجاره یا خرید؟ حساب‌وکتاب ۱۴۰۵")
        tap("فهرست بازدید از خانه")
        waitFor("سند و پایان‌کار را از مشاور بخواهید.")
        back()
        back()
        tap("دربارهٔ ما")
        waitFor("کوانویک بازار آنلاین خرید، فروش و اجارهٔ ملک است.")
    }

    @Test
    fun wrongVerificationCodeShowsTheServersMessage() {
        // An unverified user makes the profile offer the code request.
        stub.state.user(1)!!.verified = false
        openProfile()
        tap("دریافت کد")
        compose.waitUntil(15_000) { synchronized(stub.state) { 1 in stub.state.verifyCodes } }
        // Picks a code sure to differ from the one stored: 111111 when the stored one is 000000,
        // otherwise 000000.
        val wrong = if (stub.state.verifyCodes[1] == "000000") "111111" else "000000"
        compose.onNode(hasSetTextAction()).performTextInput(wrong)
        tap("تأیید شماره")
        waitFor("کد وارد شده نادرست است.")
        assertFalse(stub.state.user(1)!!.verified)
    }

    @Test
    fun contentPageShowsItsHeadingAsAHeading() {
        openProfile()
        tap("دربارهٔ ما")
        waitFor("کوانویک")
        // No literal "# " may remain, so the heading marker was rendered and not shown as text.
        assertTrue(compose.onAllNodes(hasText("# ", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun notificationPermissionIsAskedOnceAcrossRestarts() {
        openProfile()
        scenario!!.onActivity {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList())
        }
        // Closing and relaunching shows that the earlier request is remembered, since the second
        // activity requests nothing.
        scenario!!.close()
        openProfile()
        scenario!!.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    @Test
    fun codeIsNotSentAgainWithinItsWait() {
        stub.state.user(1)!!.verified = false
        openProfile()
        tap("دریافت کد")
        until { 1 in stub.state.verifyCodes }
        // Clearing the codes means any new send would put user 1 back in the map.
        synchronized(stub.state) { stub.state.verifyCodes.clear() }
        waitFor("ارسال مجدد تا", substring = true)
        compose.onNode(hasText("ارسال مجدد تا", substring = true)).performClick()
        compose.waitForIdle()
        // A fixed one-second wait gives a resend request time to reach the stub before the
        // negative check.
        Thread.sleep(1000)
        assertFalse(synchronized(stub.state) { 1 in stub.state.verifyCodes })
    }

    @Test
    fun appPageRowOpensTheSystemPage() {
        openProfile()
        tap("تنظیمات")
        tap("صفحهٔ برنامه در تنظیمات گوشی")
        val next = shadowOf(context as Application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.action)
        // The intent must open this app's own details page through a package URI.
        assertEquals("package:${context.packageName}", next.dataString)
    }
}
