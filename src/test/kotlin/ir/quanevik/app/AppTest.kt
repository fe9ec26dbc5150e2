package ir.quanevik.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.AppPrefs
import ir.quanevik.app.data.PushCore
import ir.quanevik.app.data.SessionStore
import ir.quanevik.stubs.StubServer
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app from MainActivity against a fresh stand-in server, with the steps the screen tests share. */
@OptIn(DelicateCoilApi::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected lateinit var stub: StubServer
    protected var scenario: ActivityScenario<MainActivity>? = null
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        // What Android does at process start from the manifest: androidx.startup brings up WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ir.quanevik.app.androidx-startup")
        stub = StubServer.start()
        Api.baseUrl = stub.baseUrl
        // Under Robolectric, pictures that load off the main thread lay the screen out from there too.
        SingletonImageLoader.setUnsafe { ImageLoader.Builder(it).coroutineContext(Dispatchers.Main.immediate).build() }
    }

    @After
    fun stopServer() {
        scenario?.close()
        stub.stop()
    }

    /** Starts the app, signed in as the stand-in user with [asPhone] when given. */
    protected fun launch(asPhone: String? = null, intent: Intent = Intent(context, MainActivity::class.java)) {
        asPhone?.let { phone ->
            val token = "test-token-$phone"
            stub.state.sessions[token] = stub.state.userByPhone(phone)!!.id
            SessionStore(context).token = token
        }
        val firstAsk = asPhone != null && !AppPrefs.getBool(context, AppPrefs.KEY_NOTIF_ASKED, false)
        scenario = ActivityScenario.launch(intent)
        // The signed-in start's one notification ask comes back off the main thread here; it is let finish
        // so that a short test does not close the screen under it.
        if (firstAsk) compose.waitUntil(15_000) {
            var asked = false
            scenario!!.onActivity { asked = shadowOf(it).lastRequestedPermission != null }
            asked
        }
    }

    /** Waits until [check] holds on the stand-in's state, read under its lock. */
    protected fun until(check: () -> Boolean) = compose.waitUntil(15_000) { synchronized(stub.state) { check() } }

    /** A tap while the screen's last answer is still coming in is not taken, so it is given again until [done]. */
    protected fun tapUntil(text: String, done: () -> Boolean) = compose.waitUntil(15_000) {
        if (!synchronized(stub.state) { done() }) {
            runCatching { compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick) }
        }
        synchronized(stub.state) { done() }
    }

    protected fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for a short-lived message: the clock moves frame by frame, so the message's own timer
     * cannot clear it between two looks. A message that may come at start needs the clock held
     * (`compose.mainClock.autoAdvance = false`) before [launch].
     */
    protected fun waitForFlash(text: String) {
        compose.mainClock.autoAdvance = false
        try {
            val end = System.currentTimeMillis() + 15_000
            while (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
                check(System.currentTimeMillis() < end) { "«$text» was never shown" }
                compose.mainClock.advanceTimeByFrame()
                Thread.sleep(5)
            }
        } finally {
            compose.mainClock.autoAdvance = true
        }
    }

    /** Waits for the screen's lazy list, then scrolls it until [text] is composed. */
    protected fun scrollTo(text: String, substring: Boolean = false) {
        // Retried until the list has loaded far enough to hold the text.
        compose.waitUntil(15_000) {
            runCatching { compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text, substring)) }.isSuccess
        }
    }

    /**
     * Scrolls the screen's list to [text] and clicks it through its semantics, since a row scrolled
     * just into view may still lie under the bottom bar.
     */
    protected fun tap(text: String) {
        scrollTo(text)
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Opens an in-app link the way a notification banner does. */
    protected fun openLink(href: String) {
        compose.runOnUiThread { PushCore.toast = NotifToast(99, "پیوند", null, href) }
        compose.onNodeWithText("پیوند").performClick()
    }
}
