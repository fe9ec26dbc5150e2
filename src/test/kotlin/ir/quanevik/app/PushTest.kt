/*
 * Checks push delivery against the stub server without any UI: a direct pull through PushCore, a
 * hand-built run of PushWorker, and the boot receiver re-arming the periodic work. Setup maps a
 * session token to user 1 on the stub, stores the same token on the device, and primes the pull
 * cursor before anything arrives. arrive then adds one notice and one message, so each delivery
 * path should post exactly two notifications. Posted notifications are read back from
 * Robolectric's NotificationManager shadow.
 */
package ir.quanevik.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.PushBootReceiver
import ir.quanevik.app.data.PushCore
import ir.quanevik.app.data.PushService
import ir.quanevik.app.data.PushWorker
import ir.quanevik.app.data.SessionStore
import ir.quanevik.stubs.Message
import ir.quanevik.stubs.Notice
import ir.quanevik.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push delivery against the stand-in: the pull, the periodic worker and the boot receiver. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Set in start and stopped in stop, so each test gets a fresh server and state.
     */
    private lateinit var stub: StubServer
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Re-read on every access, so it always lists everything posted so far in the test.
     */
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun start() {
        // Runs the app's androidx.startup initializers, which Robolectric does not start on its
        // own, so WorkManager.getInstance works in the boot test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ir.quanevik.app.androidx-startup")
        stub = StubServer.start()
        Api.baseUrl = stub.baseUrl
        // The server maps this token to user 1, and the device stores the same token, so pulls are
        // made as user 1.
        stub.state.sessions["push-token"] = 1
        SessionStore(context).token = "push-token"
        // The cursor is set before arrive, so later pulls count only what arrives afterwards.
        runBlocking { PushCore.primeCursor(context) }
    }

    @After
    fun stop() = stub.stop()

    /** A notification numbered 1 and a message in conversation 1 arrive on the stand-in for user 1. */
    private fun arrive() = synchronized(stub.state) {
        stub.state.notices += Notice(1, 1, "آگهی شما تأیید شد")
        // Message 99 is in conversation 1 and sent by user 2, so it is addressed to user 1.
        stub.state.messages += Message(99, 1, 2, "text", "سلام، هنوز موجود است؟", "2026-12-17T10:00:00Z")
    }

    @Test
    fun pullPostsEachArrivalOnceWithItsOwnTap() {
        arrive()
        // The first pull finds one notice plus one message, so 2; the second finds nothing new, so
        // 0, because the cursor has moved past both.
        assertEquals(2, runBlocking { PushCore.pullOnce(context) })
        assertEquals(0, runBlocking { PushCore.pullOnce(context) })
        assertEquals(2, posted.size)
        // The intent each notification fires when tapped, taken from its PendingIntent.
        val taps = posted.map { shadowOf(it.contentIntent).savedIntent }
        // The two taps must carry different extra keys: one names a notification, the other a
        // conversation.
        assertNotEquals(taps[0].extras!!.keySet(), taps[1].extras!!.keySet())
        // Each tap's id is read from the notification key, falling back to the conversation key;
        // both resolve to 1.
        assertEquals(setOf(1), taps.map { it.getIntExtra("ih_push_notification_id", it.getIntExtra("ih_push_conversation_id", 0)) }.toSet())
    }

    @Test
    fun workerRunDeliversWhatArrived() {
        arrive()
        val pool = Executors.newSingleThreadExecutor()
        // Hand-built WorkerParameters: a single-thread pool, a factory that creates no workers,
        // and progress and foreground updaters that return futures that are never completed, so
        // doWork runs without WorkManager.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, pool, Dispatchers.IO,
            WorkManagerTaskExecutor(pool), object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters): ListenableWorker? = null
            },
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() },
        )
        assertEquals(ListenableWorker.Result.success(), runBlocking { PushWorker(context, params).doWork() })
        assertEquals(2, posted.size)
    }

    @Test
    fun bootReArmsThePeriodicWorker() {
        // Cancels first, so an ENQUEUED state can only have come from the boot receiver.
        PushWorker.cancel(context)
        PushBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("ih_push_poll").get()
        // single asserts that one unique work named ih_push_poll exists.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // The receiver must also start PushService.
        assertEquals(PushService::class.java.name, shadowOf(context as Application).nextStartedService.component!!.className)
    }
}
