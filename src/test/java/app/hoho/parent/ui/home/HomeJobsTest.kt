/*
 * Checks the home screen: a stored session opens home on a card built from device data, the card
 * refreshes on pull and by polling, an empty family offers to connect a device, and quick commands
 * are tracked until the device acks them. home() registers a family, runs a seed with the family
 * as receiver, signs in, launches MainActivity, runs the body while the activity is alive and
 * closes the family in finally. Device actions go through the child's API client while the test
 * waits for the screen to follow.
 */
package app.hoho.parent.ui.home

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import app.hoho.core.api.CommandAckRequest
import app.hoho.core.api.ExtensionRequestCreate
import app.hoho.core.api.GeofenceCreateRequest
import app.hoho.core.api.LocationUploadRequest
import app.hoho.core.api.UsageBatchRequest
import app.hoho.core.api.UsageUploadItem
import app.hoho.parent.MainActivity
import app.hoho.parent.logic.CommandReasons
import app.hoho.parent.testing.ChildDevice
import app.hoho.parent.testing.TestFamily
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Jobs 1 (stored session → home), 6 (home) and 7 (quick commands), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    /**
     * Empty rule; home() launches the activity and the rule only queries it.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * True only when every text matches some node by exact text or by content description.
     */
    private fun shown(vararg texts: String) =
        texts.all { rule.onAllNodes(hasText(it).or(hasContentDescription(it))).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [texts], letting the app's own delays (command polling) run on the main looper. */
    private fun waitFor(vararg texts: String) = rule.waitUntil(15_000) {
        // Each poll idles the main looper by 200 ms, so the app's delayed polling can run between
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        shown(*texts)
    }

    /**
     * By default the seed enrolls one child. Both lambdas get the family as receiver, so guardian
     * and enrollChild need no qualifier.
     */
    private fun home(seed: TestFamily.() -> Unit = { enrollChild("하늘") }, body: TestFamily.() -> Unit) {
        val f = TestFamily()
        try {
            f.register()
            f.seed()
            f.signInApp()
            ActivityScenario.launch(MainActivity::class.java).use { f.body() }
        } finally {
            f.close()
        }
    }

    /**
     * Seeds 1500 s of YouTube today, a location 25 m accurate, a 100 m geofence at the same point
     * and one extension request. The card must show 0:25 used of three hours, 2 hours 35 minutes
     * left (180 − 25), the place as inside, and one notification.
     */
    @Test
    fun storedSessionOpensHomeWithCardFromDeviceData_refreshesOnPullAndPolling() {
        lateinit var sky: ChildDevice
        home(seed = {
            sky = enrollChild("하늘")
            runBlocking {
                val today = LocalDate.now(ZoneId.of("Asia/Seoul")).toString()
                sky.api.postUsageBatch(sky.id, UsageBatchRequest(today, listOf(UsageUploadItem("com.google.android.youtube", "YouTube", 1500))))
                sky.api.postLocation(sky.id, LocationUploadRequest(37.5, 127.0, 25.0, 80, Instant.now().toString()))
                guardian.createGeofence(GeofenceCreateRequest(sky.enrollment.childId, "집", 37.5, 127.0, 100))
                sky.api.createExtensionRequest(ExtensionRequestCreate(null, 30, "숙제 다 했어요"))
            }
        }) {
            waitFor("안녕하세요, 엄마님", "하늘", "80%")
            waitFor(
                "온라인 · 방금", "0:25", "/ 3시간", "2시간 35분", "자유", "집 안전구역 · 방금", "±25m",
                "강제 차단 미지원 기기", "정책 v1 적용 대기", "알림 1건",
            )

            // The device now reports battery 35 and v1 applied; a pull to refresh must show both.
            sky.heartbeat(appliedVersion = 1, battery = 35)
            rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
            rule.waitUntil(5_000) { shown("35%") }
            // After the heartbeat, v1 is no longer waiting to be applied.
            assertFalse(shown("정책 v1 적용 대기"))

            // Without a pull, moving the compose clock 15 seconds must let the home screen's
            // polling pick up battery 20.
            sky.heartbeat(appliedVersion = 1, battery = 20)
            rule.mainClock.advanceTimeBy(15_000)
            waitFor("20%")
        }
    }

    @Test
    fun noChildrenShowsEmptyStateThatOpensConnectDialog() = home(seed = {}) {
        // With no child enrolled, home shows an empty state whose button opens the connect dialog.
        waitFor("아직 연결된 자녀 기기가 없어요")
        rule.onNodeWithText("자녀 기기 연결하기").performClick()
        waitFor("자녀 기기 연결")
    }

    @Test
    fun lockIsTrackedUntilTheDeviceAcks_thenChildrenRefresh() {
        lateinit var sky: ChildDevice
        home(seed = { sky = enrollChild("하늘") }) {
            waitFor("하늘", "80%")
            // Scrolls to the card's lock button and sends the command.
            rule.onNodeWithText("지금 제한").performScrollTo().performClick()
            // The tracker lists the request, delivery and applied steps while it waits for the
            // device.
            waitFor("지금 제한 요청됨", "기기 수신", "적용됨")

            // The device's fetch must return exactly one pending command, the lock.
            val cmd = runBlocking { sky.api.pendingCommands(sky.id) }.single()
            assertEquals("lock", cmd.commandType)
            // The device acks success but with a notice-only reason; the tracker shows that reason
            // and the card shows the child as restricted.
            runBlocking { sky.api.ackCommand(sky.id, cmd.commandId, CommandAckRequest("succeeded", CommandReasons.STANDARD_MODE_NOTICE_ONLY)) }
            waitFor("안내만 표시됨 · 이 기기는 강제 잠금 미지원", "지금 제한 중")
            assertEquals("succeeded", runBlocking { guardian.getCommand(sky.id, cmd.commandId) }.status)
        }
    }

    @Test
    fun commandFailedOnDeviceEndsWithFailureStep() {
        lateinit var sky: ChildDevice
        home(seed = { sky = enrollChild("하늘") }) {
            waitFor("하늘", "80%")
            // The device acks failure with a reason, and the tracker ends on that reason's failure
            // message.
            rule.onNodeWithText("제한 해제").performScrollTo().performClick()
            waitFor("제한 해제 요청됨")
            val cmd = runBlocking { sky.api.pendingCommands(sky.id) }.single()
            runBlocking { sky.api.ackCommand(sky.id, cmd.commandId, CommandAckRequest("failed", CommandReasons.POLICY_NOT_APPLIED)) }
            waitFor("실패: 기기에 최신 정책을 적용하지 못했어요")
        }
    }
}
