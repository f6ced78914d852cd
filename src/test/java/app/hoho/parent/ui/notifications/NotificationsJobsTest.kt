/*
 * Checks the notifications screen against notices the devices caused: two low-battery heartbeats
 * and an extension request give three unread. Opening one marks it read on the server and goes to
 * its target, the child detail or the request. Going back to the home tab keeps its own stack and
 * a new request shows, and mark-all-read empties the unread list. A second test stops the backend
 * and expects the screen's own error and retry.
 */
package app.hoho.parent.ui.notifications

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.hoho.core.api.ExtensionRequestCreate
import app.hoho.parent.MainActivity
import app.hoho.parent.testing.TestFamily
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 14: notifications the devices caused, opened (read on the server, then requests or the child) and all marked read. */
@RunWith(RobolectricTestRunner::class)
class NotificationsJobsTest {
    /**
     * Empty rule; each test launches MainActivity itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Polls for up to 10 seconds until every text matches some node by exact text or content
     * description.
     */
    private fun waitFor(vararg texts: String) = rule.waitUntil(10_000) {
        texts.all { rule.onAllNodes(hasText(it).or(hasContentDescription(it))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun openMarksReadAndNavigates_markAllRead() {
        val f = TestFamily()
        try {
            f.register()
            val sky = f.enrollChild("하늘")
            // Battery 10 and 12 give one low-battery notice per child; with the extension request
            // that makes three unread.
            val sea = f.enrollChild("바다").apply { heartbeat(battery = 10) }
            sky.heartbeat(battery = 12)
            runBlocking { sky.api.createExtensionRequest(ExtensionRequestCreate(null, 30, "숙제 다 했어요")) }
            f.signInApp()
            // Reads the server's unread titles at each call, in the server's order, which the list
            // comparisons below depend on.
            val unread = { runBlocking { f.guardian.notifications() }.filter { !it.read }.map { it.title } }
            // The app's calls continue on the main looper, which waitForIdle runs.
            val serverUnread = { titles: List<String> -> rule.waitUntil(10_000) { rule.waitForIdle(); unread() == titles } }

            ActivityScenario.launch(MainActivity::class.java).use {
                // The bell's content description holds the unread count.
                waitFor("알림 3건")
                rule.onNodeWithContentDescription("알림 3건").performClick()
                waitFor("바다 기기 배터리 부족", "하늘 기기 배터리 부족", "하늘의 시간 연장 요청", "모두 읽음")

                // Opening the battery notice marks it read on the server and opens that child's
                // detail.
                rule.onNodeWithText("하늘 기기 배터리 부족").performClick()
                serverUnread(listOf("하늘의 시간 연장 요청", "바다 기기 배터리 부족"))
                waitFor("하늘", "기록") // the child's detail
                rule.onNodeWithContentDescription("뒤로").performClick()

                // Opening the request shows its message and the reply actions, and only one unread
                // notice is left.
                rule.onNodeWithText("하늘의 시간 연장 요청").performClick()
                waitFor("\"숙제 다 했어요\"", "오늘만 모두 해제")
                serverUnread(listOf("바다 기기 배터리 부족"))

                // The home tab comes back with its own stack (home → notifications), refreshed.
                runBlocking { sea.api.createExtensionRequest(ExtensionRequestCreate(null, 10)) }
                // A new request from the other child; the home tab returns to its notifications
                // screen, refreshed.
                rule.onNodeWithText("홈").performClick()
                waitFor("바다의 시간 연장 요청", "모두 읽음")
                rule.onNodeWithText("모두 읽음").performClick()
                serverUnread(emptyList())
                // With nothing unread the button is gone.
                rule.onNodeWithText("모두 읽음").assertDoesNotExist()
            }
        } finally {
            f.close()
        }
    }

    @Test
    fun failedLoad_showsItsError() {
        val f = TestFamily()
        try {
            f.register()
            f.signInApp()
            // The backend stops after sign-in, so the notifications load fails.
            f.backend.stop()
            ActivityScenario.launch(MainActivity::class.java).use {
                waitFor("알림") // home shows once the session has been read
                // The bell's own content description is what this test taps.
                rule.onNodeWithContentDescription("알림").performClick()
                // Once home's bell is gone, the message and its retry are the notifications screen's own.
                rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("알림")).fetchSemanticsNodes().isEmpty() }
                // The message and the retry button must both be shown on the notifications screen.
                waitFor("서버에 연결할 수 없어요. 네트워크와 서버 주소를 확인해 주세요", "다시 시도")
            }
        } finally {
            f.close()
        }
    }
}
