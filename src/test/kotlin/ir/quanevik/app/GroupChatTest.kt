/*
 * Drives the group's info screen and the Chats search through the real UI under Robolectric,
 * signed in as the first seeded phone, and checks each outcome against the stub server's shared
 * state. openList signs in and opens the Chats tab, openInfo goes on into the group's thread and
 * its header, and onMember repeats a member's menu action until a condition on the state holds.
 * Tests seed messages or uploads under the state's lock before launching, then read back fields
 * such as admins, silencedUntil, ownerId or mutedBy. Every state read and write goes through the
 * same lock, either via stand or via synchronized directly.
 */
package ir.quanevik.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ir.quanevik.stubs.Message
import ir.quanevik.stubs.Upload
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Instant

/** The seed's group (conversation 3, owned by the first user) from its thread's header, and search in the Chats list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp-xhdpi")
class GroupChatTest : AppTest() {
    /**
     * Title of the seeded group; it is both the row clicked in the Chats list and the header
     * clicked inside the thread.
     */
    private val group = "همکاران ونک"
    /**
     * The member (user 4 in the done-checks below) whose menu drives most admin actions.
     */
    private val sara = "سارا کریمی"

    /**
     * Runs read while holding stub.state's monitor, so a seed or a done-check never sees the state
     * half-changed by another holder of the same lock.
     */
    private fun <T> stand(read: () -> T): T = synchronized(stub.state) { read() }


    /**
     * Looked up on every access, so it reflects the latest server-side changes; getValue throws if
     * group 3 is absent rather than returning null.
     */
    private val g get() = stub.state.groups.getValue(3)

    /**
     * Must run first in each test: it starts the app, so every later step assumes the group's row
     * is already in the list.
     */
    private fun openList() {
        launch(asPhone = "09120000001")
        waitFor("خانهٔ بعدی‌تان را پیدا کنید")
        // Opens the Chats tab from the bottom navigation; the wait after it only passes once the
        // group row has loaded.
        compose.onNodeWithContentDescription("گفتگوها").performClick()
        waitFor(group)
    }

    private fun openInfo() {
        openList()
        // The first click on the title opens the thread from the list; the wait for the
        // three-member label proves the header has loaded.
        compose.onNodeWithText(group).performClick()
        waitFor("۳ عضو")
        // The same title is clicked again, now in the thread's header, which opens the info screen
        // whose member list includes sara.
        compose.onNodeWithText(group).performClick()
        waitFor(sara)
    }

    /**
     * Opens [name]'s actions and takes [action] until [done] holds: a tap while the members are
     * still reloading from the last action is not taken.
     */
    private fun onMember(name: String, action: String, done: () -> Boolean) = compose.waitUntil(15_000) {
        // Nothing is tapped once done already holds. runCatching swallows a failure from a node
        // that vanished mid-recomposition, so waitUntil simply polls again.
        if (!stand(done)) runCatching {
            // If the action's label is not on screen, the member's menu is closed, so the member's
            // first matching node is clicked to open it; otherwise the action itself is clicked.
            // Both go through the semantics OnClick action, not a touch gesture.
            if (compose.onAllNodes(hasText(action)).fetchSemanticsNodes().isEmpty()) {
                compose.onAllNodesWithText(name)[0].performSemanticsAction(SemanticsActions.OnClick)
            } else compose.onNodeWithText(action).performSemanticsAction(SemanticsActions.OnClick)
        }
        // The result for waitUntil: true ends the wait, and false until 15 seconds pass makes
        // waitUntil throw.
        stand(done)
    }

    @Test
    fun membersTabListsMembersAndEachAdminActionChangesTheStandIn() {
        // Message 60 is stamped with the current time, so it falls inside the last 24 hours and
        // must be removed by the purge action, while the older seeded message 8 must survive.
        stand { stub.state.messages += Message(60, 3, 4, "text", "پیام تازه", Instant.now().toString()) }
        openInfo()
        waitFor("علی رضایی (شما)")
        // The order matters: each pair sets and then clears a flag on user 4, and the ownership
        // transfer comes last among sara's actions.
        onMember(sara, "ارتقا به مدیر") { 4 in g.admins }
        onMember(sara, "برکناری از مدیریت") { 4 !in g.admins }
        onMember(sara, "سکوت برای ۲۴ ساعت") { 4 in g.silencedUntil }
        onMember(sara, "رفع سکوت") { 4 !in g.silencedUntil }
        onMember(sara, "پاک کردن پیام‌های ۲۴ ساعت اخیر") { stub.state.messages.none { it.id == 60 } && stub.state.messages.any { it.id == 8 } }
        onMember(sara, "انتقال مالکیت") { g.ownerId == 4 }
        // The members are read from conversations by list index 2, not by id.
        onMember("مریم احمدی", "اخراج از گروه") { 2 !in stub.state.conversations[2].members }
    }

    @Test
    fun memberNoLongerAdminIsRefusedWithTheServersMessage() {
        openInfo()
        // Once the info screen is open, ownership moves to user 2 and no one stays admin, so the
        // signed-in user still sees the actions but the server should refuse them.
        stand { g.ownerId = 2; g.admins.clear() }
        val refused = "فقط مدیران گروه می‌توانند این کار را انجام دهند."
        // Done is the refusal message appearing on screen rather than a state change.
        onMember(sara, "اخراج از گروه") { compose.onAllNodes(hasText(refused)).fetchSemanticsNodes().isNotEmpty() }
        // The refused removal must leave user 4 in the group.
        assertTrue(stand { 4 in stub.state.conversations[2].members })
    }

    @Test
    fun logListsTheActionsDone() {
        openInfo()
        compose.onNodeWithText("تغییر نام").performClick()
        // The rename field is taken as the last editable node, since it need not be the only text
        // field on the screen.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("گروه ونک")
        compose.onNodeWithText("ذخیرهٔ نام").performClick()
        // Waits until the new title has reached the server before the next action.
        until { g.title == "گروه ونک" }
        compose.onNodeWithText("بی‌صدا کردن گروه").performClick()
        // Muting is recorded per user, and user 1 is the one signed in.
        until { 1 in g.mutedBy }
        compose.onNodeWithText("گزارش").performClick()
        // The log must list the rename done above, quoting the new title.
        waitFor("نام گروه «گروه ونک» شد.")
    }

    @Test
    fun mediaTabListsTheFilesAndLinks() {
        stand {
            // Upload 1 is the file behind message 61's attachment URL /files/1.
            stub.state.uploads += Upload(1, "قرارداد.pdf", "application/pdf", ByteArray(2048))
            stub.state.messages += Message(61, 3, 2, "file", "", "2025-05-08T09:20:00Z", attachment = "${stub.baseUrl}/files/1",
                attachmentName = "قرارداد.pdf", attachmentSize = 2048)
        }
        openInfo()
        compose.onNodeWithText("فایل‌ها").performClick()
        waitFor("قرارداد.pdf")
        // The size line is derived from attachmentSize: 2048 bytes / 1024 = 2 KB, shown in Persian
        // digits.
        waitFor("PDF · ۲ کیلوبایت")
        compose.onNodeWithText("ذخیره").performClick()
        // The save confirmation is a transient message, so waitForFlash is used rather than
        // waitFor.
        waitForFlash("فایل در پوشهٔ دانلودها ذخیره شد.")
        compose.onNodeWithText("لینک‌ها").performClick()
        waitFor("example.com")
    }

    @Test
    fun searchFindsAMessageAndOpensItsThreadAtIt() {
        // The hit sits below the newest page, so the thread must fetch back to it.
        stand { repeat(35) { stub.state.messages += Message(100 + it, 1, 2, "text", "پیام شمارهٔ $it", "2025-05-10T09:00:00Z") } }
        openList()
        // Typing into the Chats search field searches message text, not just titles.
        compose.onNode(hasSetTextAction()).performTextInput("امکان بازدید")
        waitFor("شما: امکان بازدید فردا هست؟")
        compose.onNodeWithText("شما: امکان بازدید فردا هست؟").performClick()
        waitFor("امکان بازدید فردا هست؟")
        // waitFor only proves the node exists. Retrying assertIsDisplayed until it passes proves
        // the thread actually scrolled to the hit.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("امکان بازدید فردا هست؟").assertIsDisplayed() }.isSuccess }
    }
}
