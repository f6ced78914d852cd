/*
 * Drives the parent app's requests tab with Compose UI tests under Robolectric. Extension requests
 * are created through the child's api before the app starts. Each test then signs in and launches
 * through f, opens the clickable 요청 item and clicks decision pills. It checks the result twice: on
 * screen through waitShown, and through f.guardian calls afterwards, so the screen and the
 * recorded decisions must agree. Both helpers assume exactly one scrollable node, because
 * onNode(hasScrollAction()) fails when there are none or several.
 */
package app.hoho.parent.ui.requests

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.hoho.core.api.ExtensionDecisionRequest
import app.hoho.core.api.ExtensionRequestCreate
import app.hoho.parent.logic.pendingRequestCount
import app.hoho.parent.testing.TestFamily
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12: extension requests a child device sent, decided on the requests tab. */
@RunWith(RobolectricTestRunner::class)
class RequestsJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val f = TestFamily()

    @After
    fun stop() = f.close()

    /** Waits for [label] in the list, scrolling to it. */
    private fun waitShown(label: String) = rule.waitUntil(10_000) {
        // Shown means some node already has the text, or scrolling to it succeeded. A failed
        // scroll, for example while the item is not composed yet, is swallowed by runCatching and
        // retried until the 10-second limit.
        rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(label)) }.isSuccess
    }

    private fun decide(pill: String) {
        // Scrolling first composes the pill in the list. When several pending requests show the
        // same label, onFirst decides the topmost one.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(pill))
        rule.onAllNodes(hasText(pill)).onFirst().performClick()
    }

    @Test
    fun decidesEachPendingRequestAndListsItProcessed() {
        f.register()
        val child = f.enrollChild("하늘")
        // Four identical 20-minute requests, so the badge and the header start at 4 and each
        // decide call takes the next one from the top.
        runBlocking { repeat(4) { child.api.createExtensionRequest(ExtensionRequestCreate(null, 20, "숙제")) } }
        // The version before any decision. At the end it must have grown by exactly 3: the two
        // approvals and the unlock each count once, and deny adds nothing.
        val v0 = runBlocking { f.guardian.getPolicy(child.id).version }
        f.signInApp()
        f.launchApp()
        // The nav-bar badge counts the children's pending requests (its icon's semantics are cleared by Material3).
        val badge = { rule.waitForIdle(); pendingRequestCount(f.container.family.children.value) }
        rule.waitUntil(10_000) { badge() == 4 }
        rule.onNode(hasText("요청") and hasClickAction()).performClick()
        waitShown("답을 기다리는 요청 4건")

        // A grant stays "적용 대기" until the device reports the new version.
        decide("10분")
        waitShown("10분 승인 · 적용 대기")
        // Reports the version the grant produced as applied. That is why the first row later reads
        // 적용됨, since deny is expected to leave the version unchanged.
        child.heartbeat(appliedVersion = runBlocking { f.guardian.getPolicy(child.id).version })
        decide("거절")
        waitShown("거절함")
        waitShown("10분 승인 · 적용됨")
        decide("30분")
        waitShown("30분 승인 · 적용 대기")
        decide("오늘만 모두 해제")
        waitShown("오늘만 모두 해제 · 적용 대기")
        waitShown("답을 기다리는 요청이 없어요")
        rule.waitUntil(10_000) { badge() == 0 }

        // Sorting makes the check independent of the order the list comes back in.
        val done = runBlocking { f.guardian.extensionRequests(null) }.map { it.decision }.sortedBy { it }
        assertEquals(listOf("approve_10", "approve_30", "deny", "unlock_today"), done)
        assertEquals(v0 + 3, runBlocking { f.guardian.getPolicy(child.id).version })
    }

    /** A request decided elsewhere meanwhile (409) is reported as already handled and leaves the queue. */
    @Test
    fun requestDecidedElsewhereIsReportedAndDropped() {
        f.register()
        val child = f.enrollChild("하늘")
        // The request is kept so its id can be decided behind the app's back below.
        val r = runBlocking { child.api.createExtensionRequest(ExtensionRequestCreate(null, 20, null)) }
        f.signInApp()
        f.launchApp()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("요청") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("요청") and hasClickAction()).performClick()
        // The 거절 pill appearing means the request is listed and still shown as pending.
        waitShown("거절")
        // Decided through the guardian API before the click, so the app's later deny meets an
        // already decided request.
        runBlocking { f.guardian.decideExtensionRequest(r.id, ExtensionDecisionRequest("approve_10")) }
        decide("거절")
        waitShown("이미 처리된 요청이에요")
        waitShown("10분 승인 · 적용 대기")
        // The earlier approval stands; the app's deny did not replace it.
        assertEquals("approve_10", runBlocking { f.guardian.extensionRequests(null) }.single().decision)
    }
}
