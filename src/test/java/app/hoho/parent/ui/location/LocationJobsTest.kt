/*
 * Checks the location tab for three children: one with an hour-old location, one whose device has
 * sent none, and one whose device was unlinked. It adds and deletes a geofence at the latest
 * point, and tracks a location request from requested through delivered to succeeded until the new
 * point shows. A second test stops the backend before launch and expects the tab's connection
 * error. Device actions go through the child's API client; geofence and command state are read
 * back through the guardian client.
 */
package app.hoho.parent.ui.location

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.hoho.core.api.CommandAckRequest
import app.hoho.core.api.LocationUploadRequest
import app.hoho.parent.MainActivity
import app.hoho.parent.testing.TestFamily
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.Instant

/** Job 13: the location tab against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp") // the whole column on screen, no scrolling
class LocationJobsTest {
    /**
     * Empty rule; each test launches the activity itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Text matches by substring here, so a check for one word finds it inside a longer line.
     */
    private fun shown(vararg texts: String) = texts.all {
        rule.onAllNodes(hasText(it, substring = true).or(hasContentDescription(it))).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [texts], letting the app's own delays (command polling) run on the main looper. */
    private fun waitFor(vararg texts: String) = rule.waitUntil(15_000) {
        // Each poll idles the main looper by 200 ms, so the app's command polling can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        shown(*texts)
    }

    /**
     * Waits until no node contains the text.
     */
    private fun gone(text: String) = rule.waitUntil(15_000) { !shown(text) }

    /**
     * The third child is enrolled and its device deleted at once, so the family has a child
     * without a device.
     */
    @Test
    fun latestLocation_freshRequestTrackedToNewPoint_geofenceAddedAndDeleted_childWithoutLocationNotFound_withoutDeviceNoDevice() {
        val f = TestFamily()
        try {
            f.register()
            val sky = f.enrollChild("하늘")
            f.enrollChild("바다")
            runBlocking { f.guardian.deleteDevice(f.enrollChild("별").id) }
            runBlocking {
                // 3700 s before now gives the one-hour-old label and the stale warning; accuracy
                // 25.4 shows as ±25m.
                sky.api.postLocation(sky.id, LocationUploadRequest(37.5, 127.0, 25.4, 80, Instant.now().minusSeconds(3700).toString()))
            }
            f.signInApp()
            ActivityScenario.launch(MainActivity::class.java).use {
                waitFor("하늘")
                // hasClickAction picks the tab itself and not some other node with the same text.
                rule.onNode(hasText("위치") and hasClickAction()).performClick()
                waitFor("하늘의 위치와 안전구역", "1시간 전 위치", "정확도 ±25m", "오래된 위치예요")

                // A geofence at the map centre (the latest point), then deleted.
                rule.onNode(hasSetTextAction()).performTextInput("집")
                // With no radius entered the fence gets 200 m, centred on the latest point at
                // 37.5, 127.0, and the child counts as inside.
                rule.onNode(hasText("안전구역 추가") and hasClickAction()).performClick()
                waitFor("반경 200m", "안에 있어요", "'집' 안전구역을 추가했어요")
                val fence = runBlocking { f.guardian.geofences(sky.enrollment.childId) }.single()
                assertEquals(listOf("집", 37.5, 127.0, 200, "inside"), listOf(fence.label, fence.latitude, fence.longitude, fence.radiusM, fence.state))
                // Each fence's delete button is labelled with its name.
                rule.onNodeWithContentDescription("집 삭제").performClick()
                gone("반경 200m")
                assertEquals(0, runBlocking { f.guardian.geofences(sky.enrollment.childId) }.size)

                // A fresh location: requested → delivered (device fetches) → succeeded (device uploads, acks) → new point.
                rule.onNodeWithText("지금 위치 요청").performClick()
                // The device has not fetched yet; the fetch below is what makes the server report
                // the command delivered.
                waitFor("위치 요청됨", "기기 수신")
                val cmd = runBlocking { sky.api.pendingCommands(sky.id) }.single()
                assertEquals("refresh_location", cmd.commandType)
                assertEquals("delivered", runBlocking { f.guardian.getCommand(sky.id, cmd.commandId) }.status)
                runBlocking {
                    // The new point is sent before the ack, so the tab finds it once the command
                    // succeeds; 9.6 m shows as ±10m.
                    sky.api.postLocation(sky.id, LocationUploadRequest(37.51, 127.01, 9.6, 70, Instant.now().toString()))
                    sky.api.ackCommand(sky.id, cmd.commandId, CommandAckRequest("succeeded"))
                }
                waitFor("방금 위치", "정확도 ±10m")
                assertFalse(shown("오래된 위치예요"))
                assertEquals("succeeded", runBlocking { f.guardian.getCommand(sky.id, cmd.commandId) }.status)

                // A child whose device sent no location yet.
                rule.onNode(hasText("바다") and hasClickAction()).performClick()
                // The child with no location yet must show no accuracy line.
                waitFor("바다의 위치와 안전구역", "아직 받은 위치가 없어요")
                assertFalse(shown("정확도"))

                // A child whose device was unlinked: nothing to ask for a location.
                rule.onNode(hasText("별") and hasClickAction()).performClick()
                // A child without a device gets no location request button.
                waitFor("연결된 기기가 없어요")
                assertFalse(shown("지금 위치 요청"))
            }
        } finally {
            f.close()
        }
    }

    @Test
    fun failedFirstLoad_saysWhy() {
        val f = TestFamily()
        try {
            f.register()
            f.signInApp()
            // The backend stops after sign-in, so the stored session still opens home but the
            // tab's first load fails.
            f.backend.stop()
            ActivityScenario.launch(MainActivity::class.java).use {
                waitFor("위치") // the session is read off the main thread before home and its tabs show
                rule.onNode(hasText("위치") and hasClickAction()).performClick()
                waitFor("서버에 연결할 수 없어요")
            }
        } finally {
            f.close()
        }
    }
}
