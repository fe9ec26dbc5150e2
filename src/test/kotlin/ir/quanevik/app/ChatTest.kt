/*
 * Exercises the chat list and a thread through MainActivity, signed in as phone 09120000001.
 * Actions on messages go through long-press menus, and their effects are checked in StubServer
 * state under its lock. openThread builds on openList, which waits for the agent's row, then waits
 * for the thread's last seeded message, which the tests address as message id 5. Some tests seed
 * extra messages before opening the thread. One swaps a conversation's members to make a send
 * fail. The last two tests avoid the server: one reads the drawn window's pixels and one calls
 * chatRows directly.
 */
package ir.quanevik.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import ir.quanevik.app.data.CHAT_REACTION_EMOJIS
import ir.quanevik.app.data.ChatMessage
import ir.quanevik.app.data.VoiceNote
import ir.quanevik.app.ui.screens.chatRows
import ir.quanevik.stubs.Message
import ir.quanevik.stubs.Poll
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The chat list and thread from MainActivity against the stand-in, signed in as the seed's first user.
 * Native graphics, because the thread's background pattern draws into a real bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp-xhdpi")
class ChatTest : AppTest() {
    private val agent = "مریم احمدی"
    private val support = "پشتیبانی کوانویک"
    /**
     * Text of the latest seeded message in the agent's conversation, the message the tests act on
     * as id 5.
     */
    private val lastSeeded = "آدرس دقیق را هم می‌فرستم."

    /**
     * Runs read under stub.state's lock and returns its value, for reads and writes outside until.
     */
    private fun <T> stand(read: () -> T): T = synchronized(stub.state) { read() }


    private fun openList() {
        launch(asPhone = "09120000001")
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        compose.onNodeWithContentDescription("گفتگوها").performClick()
        waitFor(agent)
    }

    private fun openThread() {
        openList()
        compose.onNodeWithText(agent).performClick()
        waitFor(lastSeeded)
    }

    private fun menuOn(text: String, action: String) {
        // Holds the long-press on the message text, then waits for the menu entry to be composed
        // before clicking it.
        compose.onNodeWithText(text).performTouchInput { longClick() }
        waitFor(action)
        compose.onNodeWithText(action).performClick()
    }

    /**
     * onNode needs exactly one match, so this fails if a second text field is on screen.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    @Test
    fun listShowsConversationsAndReadingClearsUnread() {
        openList()
        waitFor(support)
        // The unread badge text is matched exactly, and it must be gone after the thread is read.
        compose.onNodeWithText("۲").assertExists()
        compose.onNodeWithText(agent).performClick()
        waitFor(lastSeeded)
        // User 1's read mark in the first conversation has to reach 5, the last seeded message,
        // before going back. The list's next load then finds nothing unread.
        until { stub.state.conversations[0].lastRead[1] == 5 }
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(support)
        compose.onNodeWithText("۲").assertDoesNotExist()
    }

    @Test
    fun sentMessageShowsInThreadAndOnStandIn() {
        openThread()
        type("فردا ساعت ۱۰ می‌آیم")
        compose.onNodeWithContentDescription("ارسال").performClick()
        waitFor("فردا ساعت ۱۰ می‌آیم")
        // Matching on sender, conversation and text together counts only the message this test
        // sent.
        until { stub.state.messages.any { it.senderId == 1 && it.conversationId == 1 && it.text == "فردا ساعت ۱۰ می‌آیم" } }
    }

    @Test
    fun replyQuotesTheMessage() {
        openThread()
        menuOn(lastSeeded, "پاسخ")
        type("ممنون")
        compose.onNodeWithContentDescription("ارسال").performClick()
        // The reply must be stored pointing at message 5.
        until { stub.state.messages.any { it.text == "ممنون" && it.replyToId == 5 } }
    }

    @Test
    fun reactAndPinChangeTheMessage() {
        openThread()
        compose.onNodeWithText(lastSeeded).performTouchInput { longClick() }
        waitFor("👍")
        compose.onNodeWithText("👍").performClick()
        // The reaction is stored per user, so key 1 holds the signed-in user's emoji.
        until { stub.state.messages.first { it.id == 5 }.reactions[1] == "👍" }
        menuOn(lastSeeded, "سنجاق")
        until { stub.state.messages.first { it.id == 5 }.pinnedAt != null }
        waitFor("پیام سنجاق شد.")
    }

    @Test
    fun forwardCopiesTheMessageToAnotherConversation() {
        openThread()
        menuOn(lastSeeded, "هدایت")
        waitFor(support)
        compose.onNodeWithText(support).performClick()
        // The forward shows up as a forwarded copy with the same text in conversation 2.
        until { stub.state.messages.any { it.conversationId == 2 && it.forwarded && it.text == lastSeeded } }
    }

    @Test
    fun pollVoteAndClose() {
        stand {
            // Poll message 50 is single-choice, not anonymous, and created by user 1, the
            // signed-in user who later closes it.
            stub.state.messages += Message(50, 1, 1, "poll", "کی بازدید کنیم؟", "2025-05-10T08:12:00Z",
                poll = Poll(1, "کی بازدید کنیم؟", listOf("صبح", "عصر"), multi = false, anonymous = false, createdBy = 1))
        }
        openThread()
        waitFor("عصر")
        // tapUntil repeats the tap while the thread is still busy. The test expects key 1, the
        // second option, to hold only user 1's vote.
        tapUntil("عصر") { stub.state.messages.first { it.id == 50 }.poll!!.votes[1] == mutableSetOf(1) }
        // Closing is retried the same way until the stored poll is closed.
        tapUntil("بستن نظرسنجی") { stub.state.messages.first { it.id == 50 }.poll!!.closed }
    }

    @Test
    fun voiceNotesPlayAgainAfterTheirEndStopOnAnErrorAndGiveWayToRecording() {
        val played = "${stub.baseUrl}/files/voice-1.m4a"
        val broken = "${stub.baseUrl}/files/voice-2.m4a"
        // ShadowMediaPlayer.MediaInfo takes the duration and the preparation delay, so this note
        // lasts 5000 ms and prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), ShadowMediaPlayer.MediaInfo(5_000, 0))
        // The second note fails 200 ms in, with what 1 and extra -1004 passed to the error
        // listener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), ShadowMediaPlayer.MediaInfo(5_000, 0).apply { scheduleErrorAtOffset(200, 1, -1004) })
        stand {
            stub.state.messages += Message(51, 1, 2, "voice", "1", "2025-05-10T08:12:00Z", attachment = played)
            // Ids 51 and 52 carry the registered URLs as attachments, so each play finds its media
            // info.
            stub.state.messages += Message(52, 1, 2, "voice", "1", "2025-05-10T08:13:00Z", attachment = broken)
        }
        openThread()
        // A stop button on screen means a note is playing.
        val stopShown = { compose.onAllNodesWithContentDescription("توقف").fetchSemanticsNodes().isNotEmpty() }
        fun playAndRunOut(index: Int) {
            compose.onAllNodesWithContentDescription("پخش")[index].performScrollTo().performClick()
            compose.waitUntil(15_000) { stopShown() }
            // Idling the main looper for 6 s moves past the 5 s length or the 200 ms error,
            // whichever the note has.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            compose.waitUntil(15_000) { !stopShown() }
        }
        playAndRunOut(0)
        // Playing the first note a second time shows it restarts after ending. The third call
        // plays the note that errors, whose playback must also end.
        playAndRunOut(0)
        playAndRunOut(1)
        // Recording stops a note playing aloud, and leaving the thread lets the microphone go.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onAllNodesWithContentDescription("پخش")[0].performClick()
        // A note is playing before the record tap.
        compose.waitUntil(15_000) { stopShown() }
        // Given again until taken, as a tap while the thread is busy can be lost.
        compose.waitUntil(15_000) {
            if (!VoiceNote.isRecording) runCatching { compose.onNodeWithContentDescription("پیام صوتی").performSemanticsAction(SemanticsActions.OnClick) }
            VoiceNote.isRecording
        }
        compose.waitForIdle()
        // Once recording runs, no stop button remains, so playback was ended.
        assertTrue(!stopShown())
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Leaving the thread must end the recording.
        compose.waitUntil(15_000) { !VoiceNote.isRecording }
    }

    @Test
    fun scheduleAndCancel() {
        openThread()
        type("یادآوری بازدید")
        compose.onNodeWithContentDescription("ارسال زمان‌دار").performClick()
        compose.onNodeWithText("یک ساعت دیگر").performClick()
        // The scheduled message is stored with a scheduledAt time instead of being sent.
        until { stub.state.messages.any { it.text == "یادآوری بازدید" && it.scheduledAt != null } }
        waitFor("لغو ارسال")
        // The cancel control may lie below the fold, so it is scrolled into view first.
        compose.onNodeWithText("لغو ارسال").performScrollTo().performClick()
        // Cancelling removes the scheduled message from the server.
        until { stub.state.messages.none { it.text == "یادآوری بازدید" } }
    }

    @Test
    fun failedSendWaitsInOutboxUntilRetry() {
        openThread()
        val c = stand { stub.state.conversations[0] }
        // User 1 is left out of the first conversation's members, so the send fails. copy keeps
        // every other field, and c is restored later.
        stand { stub.state.conversations[0] = c.copy(members = setOf(2, 3)) }
        type("پیام آزمایشی")
        compose.onNodeWithContentDescription("ارسال").performClick()
        waitFor("ارسال نشد · تلاش دوباره")
        // The failed send stored nothing on the server.
        assertTrue(stand { stub.state.messages.none { it.text == "پیام آزمایشی" } })
        stand { stub.state.conversations[0] = c }
        compose.onNodeWithText("ارسال نشد · تلاش دوباره").performClick()
        // A count of exactly one shows the retry sent the message once.
        until { stub.state.messages.count { it.text == "پیام آزمایشی" } == 1 }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("ارسال نشد · تلاش دوباره")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun tappedMessageNotificationOpensItsConversation() {
        // The notification extra alone opens conversation 1, with no tap through the list.
        launch(asPhone = "09120000001", intent = Intent(context, MainActivity::class.java).putExtra("ih_push_conversation_id", 1))
        waitFor(lastSeeded)
    }

    @Test
    fun reportReachesTheStandIn() {
        openThread()
        compose.onNodeWithContentDescription("گزارش کاربر").performClick()
        compose.onNodeWithText("کلاهبرداری").performClick()
        compose.onNodeWithText("ارسال گزارش").performClick()
        until { stub.state.reports.any { it.reporterId == 1 && it.userId == 2 && it.reason == "fraud" } }
        waitFor("گزارش شما فرستاده شد.")
        // Exactly one report is stored, so the send did not repeat.
        assertEquals(1, stand { stub.state.reports.size })
    }

    @Test
    fun lastReactionOfTheListReachesTheStandIn() {
        openThread()
        compose.onNodeWithText(lastSeeded).performTouchInput { longClick() }
        waitFor(CHAT_REACTION_EMOJIS.last())
        // The last emoji may lie beyond the picker's visible part, so it is scrolled into view
        // before the click.
        compose.onNodeWithText(CHAT_REACTION_EMOJIS.last()).performScrollTo().performClick()
        until { stub.state.messages.first { it.id == 5 }.reactions[1] == CHAT_REACTION_EMOJIS.last() }
    }

    @Test
    fun manifestRequestsTheLocationPermissionTheThreadAsksFor() {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        // requestedPermissions can be null, so orEmpty turns that into an empty array.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in info.requestedPermissions.orEmpty())
    }

    @Test
    fun reportFromAGroupMessageNamesItsSender() {
        openList()
        compose.onNodeWithText("همکاران ونک").performClick()
        waitFor("قرارداد نمونه را هم بفرستید.")
        // A group thread has no header report button; reporting goes through the message's menu
        // instead.
        compose.onNodeWithContentDescription("گزارش کاربر").assertDoesNotExist()
        menuOn("قرارداد نمونه را هم بفرستید.", "گزارش")
        compose.onNodeWithText("کلاهبرداری").performClick()
        compose.onNodeWithText("ارسال گزارش").performClick()
        // The report must name user 4, the sender of the group message, not another member.
        until { stub.state.reports.any { it.reporterId == 1 && it.userId == 4 && it.reason == "fraud" } }
    }

    @Test
    fun chatsTabShowsItsBadgeWhileAConversationHoldsAnUnreadMessage() {
        // The seed's first conversation holds two messages past the first user's read mark.
        launch(asPhone = "09120000001")
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        // The dot has no text, so the window is drawn and the tab's pixels looked at for its red.
        val tab = compose.onNodeWithContentDescription("گفتگوها").fetchSemanticsNode().boundsInWindow
        compose.waitUntil(15_000) {
            var red = false
            scenario!!.onActivity { a ->
                val v = a.window.decorView
                // The decor view is drawn into a fresh ARGB bitmap on every poll, until the dot
                // shows.
                val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                // A pixel counts as the badge's red when its red channel is above 180 and its
                // green below 128. For example, (230, 40, 40) passes, while white (255, 255, 255)
                // fails on green.
                red = (tab.left.toInt() until tab.right.toInt()).any { x ->
                    (tab.top.toInt() until tab.bottom.toInt()).any { y -> shot.getPixel(x, y).let { Color.red(it) > 180 && Color.green(it) < 128 } }
                }
            }
            red
        }
    }

    @Test
    fun imagesOfOneGroupFoldIntoAnAlbumRow() {
        // Builds an image message with only its id, attachment and groupKey varied.
        fun image(id: Int, group: String?) = ChatMessage(id, true, kind = "image", text = "", attachment = "u$id", at = null, groupKey = group)
        // Messages 1 and 2 share group a and fold into one row led by 1. Message 3 is alone in
        // group b, and 4 and 5 have no group, so the rows are 1, 3, 4 and 5.
        val rows = chatRows(listOf(image(1, "a"), image(2, "a"), image(3, "b"), image(4, null), image(5, null)))
        assertEquals(listOf(1, 3, 4, 5), rows.map { it.m.id })
        assertEquals(listOf(1, 2), rows[0].album!!.map { it.id })
        // A group with a single image gets no album.
        assertEquals(null, rows[1].album)
    }
}
