/*
 * Drives the settings tab end to end. Each test signs in and launches the app through f, opens 설정,
 * and works the pills, dialogs and text fields. Results are checked through f.guardian calls or
 * the session store in f.container. has, waitFor and waitText poll the semantics tree with a
 * 10-second limit. tap only hits nodes outside dialogs and dialogTap only nodes inside them,
 * because a confirm button can repeat the label of the pill that opened it, as with 연결 해제 and
 * 로그아웃. Codes are read back from the screen through CODE, so the tests rely on the app showing
 * them as two groups of four.
 */
package app.hoho.parent.ui.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.hoho.core.api.ApiClient
import app.hoho.core.api.EnrollRequest
import app.hoho.core.api.LocationUploadRequest
import app.hoho.core.api.RegisterWithInviteRequest
import app.hoho.core.api.Wire
import app.hoho.core.api.toApiError
import app.hoho.core.util.InMemorySessionStore
import app.hoho.parent.MainActivity
import app.hoho.parent.testing.TestFamily
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 15: the settings tab, from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val f = TestFamily()

    @After
    fun stop() = f.close()

    /**
     * Fetches without asserting, so it can be polled or negated, as the assertFalse and snackbar
     * checks do.
     */
    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(10_000) { has(m) }
    private fun waitText(text: String, sub: Boolean = false) = waitFor(hasText(text, substring = sub))

    /** Scrolls the settings list to the pill [text] and clicks it. */
    private fun tap(text: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        // Excluding dialog descendants keeps this from matching a dialog button that carries the
        // same text as the pill.
        rule.onNode(hasText(text) and hasClickAction() and !hasAnyAncestor(isDialog())).performClick()
    }

    private fun dialogTap(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    /**
     * Returns the scenario so a caller can close it before opening settings again, as the logout
     * test does.
     */
    private fun openSettings(): ActivityScenario<MainActivity> {
        f.signInApp()
        val app = f.launchApp()
        waitFor(hasText("설정") and hasClickAction())
        // onFirst tolerates more than one clickable node labelled 설정.
        rule.onAllNodes(hasText("설정") and hasClickAction()).onFirst().performClick()
        // This section title appearing is taken as the sign that the settings content has been
        // composed.
        waitText("자녀 기기 연결")
        return app
    }

    /**
     * The matcher is named after the pattern. A node matches when any of its Text entries matches
     * the whole regex. For example "ABCD 2345" matches CODE, but "코드 ABCD 2345" does not.
     */
    private fun matching(r: Regex) = SemanticsMatcher(r.pattern) { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { r.matches(it.text) } == true }

    /** The invite code on screen ("ABCD 2345"), or null. */
    private fun code(): String? = rule.onAllNodes(matching(CODE)).fetchSemanticsNodes()
        .firstNotNullOfOrNull { n -> n.config[SemanticsProperties.Text].firstOrNull { CODE.matches(it.text) }?.text }

    private fun renewedCode(): String {
        // The code before renewal is kept so the wait below can tell the new one apart.
        val old = code()
        tap("새 코드")
        // Waiting for a different non-null code makes sure the renewed code is returned, not the
        // one still on screen.
        rule.waitUntil(10_000) { code().let { it != null && it != old } }
        // The space is dropped, so "ABCD 2345" becomes "ABCD2345".
        return code()!!.replace(" ", "")
    }

    @Test
    fun childAndGuardianCodesEnrollAndJoin() {
        f.register()
        openSettings()
        tap("연결 코드 만들기")
        // Types the child's name into the text field of the dialog the pill opened.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("바다")
        dialogTap("코드 만들기")
        waitText("바다의 연결 코드")
        waitFor(hasContentDescription("연결용 QR 코드"))
        // Accepts 09:00 to 09:59 or 10:00, so the countdown must show between nine and ten minutes
        // left.
        waitFor(matching(Regex("남은 시간 (09:[0-5]\\d|10:00)")))
        val code = renewedCode()
        // Enrolling with the renewed code checks that the code now on screen is the one that
        // works.
        val e = runBlocking { f.guardian.enroll(EnrollRequest(code, "Galaxy A", "14", Wire.MANAGEMENT_STANDARD)) }
        assertEquals("바다", e.childName)
        tap("완료")
        // substring, because the device row's text holds more than model and OS version.
        waitText("Galaxy A · 14", sub = true)

        tap("초대 코드 만들기")
        waitText("보호자 초대 코드")
        // Unlike the child code, the guardian invite shows no QR image.
        assertFalse(has(hasContentDescription("연결용 QR 코드")))
        val invite = renewedCode()
        // A separate client with its own in-memory session store, so joining with the invite
        // leaves the app's own session alone.
        val dad = ApiClient.forParent(f.url, InMemorySessionStore(), {}, false)
        runBlocking { dad.registerWithInvite(RegisterWithInviteRequest("dad@example.com", "secret123", "아빠", invite)) }
        tap("완료")
        waitText("초대 코드 만들기")
    }

    @Test
    fun connectedChildScheduleDeleteLocationsUnlink() {
        f.register()
        val child = f.enrollChild("하늘")
        // Uploads one location so the deletion below has a record to remove.
        runBlocking { child.api.postLocation(child.id, LocationUploadRequest(37.5, 127.0, 12.0, 80, Instant.now().toString())) }
        openSettings()
        tap("시간표·앱 제한 설정")
        waitText("하늘의 약속")
        rule.onNode(hasContentDescription("뒤로")).performClick()

        tap("위치 기록 삭제")
        waitText("하늘의 위치 기록을 지울까요?")
        dialogTap("모두 지우기")
        waitText("하늘의 위치 기록을 모두 지웠어요")
        val latest = runCatching { runBlocking { f.guardian.latestLocation(child.id) } }
        // With the history gone, the latest-location call must fail with HTTP 404. runCatching
        // keeps the exception for toApiError.
        assertEquals(404, latest.exceptionOrNull()?.toApiError()?.httpStatus)

        tap("연결 해제")
        dialogTap("연결 해제")
        waitText("연결된 기기 없음")
        // The child itself stays after unlinking; only its device is gone.
        assertNull(runBlocking { f.guardian.children() }.single().device)
    }

    @Test
    fun logoutAndServerAddressReturnToLogin() {
        // Any text field. The login screen is recognised by at least two of them being on screen.
        val login = hasSetTextAction()
        f.register()
        val first = openSettings()
        tap("로그아웃")
        dialogTap("로그아웃")
        rule.waitUntil(10_000) { rule.onAllNodes(login).fetchSemanticsNodes().size >= 2 }
        assertFalse(runBlocking { f.container.sessionStore.current() }.isParentLoggedIn)
        // Closing the first scenario before openSettings launches the app again.
        first.close()

        openSettings()
        // The same server under another host name, so a changed baseUrl can be seen while the
        // server is still reachable.
        val other = f.url.replace("127.0.0.1", "localhost")
        rule.onNode(hasScrollAction()).performScrollToNode(login)
        rule.onNode(login).performTextReplacement("ftp://x.example")
        tap("저장하고 다시 로그인")
        val invalid = hasText("http:// 또는 https://로 시작하는 주소를 입력해 주세요")
        waitFor(invalid)
        rule.waitUntil(10_000) { !has(invalid) } // the snackbar covers the save pill
        // The refused address has not reached the stored session.
        assertEquals(f.url, runBlocking { f.container.sessionStore.current() }.baseUrl)
        rule.onNode(login).performTextReplacement(other)
        tap("저장하고 다시 로그인")
        rule.waitUntil(10_000) { rule.onAllNodes(login).fetchSemanticsNodes().size >= 2 }
        val s = runBlocking { f.container.sessionStore.current() }
        assertEquals(other, s.baseUrl)
        // Saving a new server address also ends the parent's login.
        assertFalse(s.isParentLoggedIn)
    }

    private companion object {
        /**
         * Four uppercase letters or digits, a space, then four more, as in "ABCD 2345".
         */
        val CODE = Regex("[A-Z0-9]{4} [A-Z0-9]{4}")
    }
}
