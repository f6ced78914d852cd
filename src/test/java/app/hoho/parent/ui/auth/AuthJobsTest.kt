/*
 * Drives MainActivity's start screen under Robolectric through three flows: checking, saving and
 * resetting a server address, logging in, and registering or joining a family. Each test builds a
 * TestFamily, acts on the UI only through the helpers below, which wait for a label, fill a text
 * field chosen by its position and click a labelled node, and closes the family in finally. It
 * then checks the result in the session store or through the family's own API client. The helpers
 * depend on field order: 0 and 1 are email and password, 2 is the name or the server address, and
 * 3 is the fourth registration field.
 */
package app.hoho.parent.ui.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.hoho.core.api.LoginRequest
import app.hoho.parent.AppContainer
import app.hoho.parent.BuildConfig
import app.hoho.parent.MainActivity
import app.hoho.parent.testing.TestFamily
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2–4: server address, log in, register — from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    /**
     * An empty rule launches nothing, so each test starts the activity itself (ActivityScenario or
     * launchApp) and the rule queries whatever Compose content is showing.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Polls for up to 10 seconds until some node's text equals the label, and throws on timeout,
     * which fails the test.
     */
    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The index counts every node with a set-text action in tree order, so adding a field above
     * another shifts which one is filled. Replacement overwrites the field, so typing again after
     * a failed attempt leaves only the new value.
     */
    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    private fun click(text: String) {
        waitText(text) // right after a launch the start screen waits for the session read
        // Scrolling first lets a button below the fold be clicked; onNodeWithText fails if two
        // nodes carry the same label.
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Opens the advanced server-address section (once) and saves [url] in its field, the 3rd text field. */
    private fun saveServer(url: String) {
        // With the section closed fewer than three editable fields exist. Once it is open the
        // header is not clicked again, so repeated saves in one test reuse the open field.
        if (rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size < 3) click("\uACE0\uAE09 \uC124\uC815 \u00B7 \uC11C\uBC84 \uC8FC\uC18C")
        type(2, url)
        click("\uC800\uC7A5")
    }

    /**
     * An ftp address must be refused with a message and leave nothing stored. A valid one is
     * stored, and the reset button returns the stored value to null while the field shows
     * BuildConfig's default again.
     */
    @Test
    fun serverAddressIsValidatedSavedAndReset() {
        val f = TestFamily()
        try {
            f.launchApp()
            click("\uACE0\uAE09 \uC124\uC815 \u00B7 \uC11C\uBC84 \uC8FC\uC18C")
            waitText(BuildConfig.DEFAULT_BASE_URL)
            saveServer("ftp://127.0.0.1/v1/")
            waitText("http:// 또는 https://로 시작하는 주소를 입력해 주세요")
            // Null baseUrl is the state after a reset, so the refused address never reached the
            // store.
            assertNull(f.container.sessionStore.snapshot().baseUrl)
            saveServer(f.url)
            waitText("서버 주소를 저장했어요")
            assertEquals(f.url, f.container.sessionStore.snapshot().baseUrl)
            click("\uAE30\uBCF8\uAC12")
            waitText("기본 서버 주소로 되돌렸어요")
            waitText(BuildConfig.DEFAULT_BASE_URL)
            assertNull(f.container.sessionStore.snapshot().baseUrl)
        } finally {
            f.close()
        }
    }

    @Test
    fun logsInThroughTheServerSettingAndStaysLoggedInAcrossRelaunch() {
        val f = TestFamily()
        try {
            // register creates the account on the backend only; the app is then launched directly,
            // with no stored session, so it opens on the start screen.
            f.register()
            val first = ActivityScenario.launch(MainActivity::class.java)
            click("\uACE0\uAE09 \uC124\uC815 \u00B7 \uC11C\uBC84 \uC8FC\uC18C")
            waitText(BuildConfig.DEFAULT_BASE_URL)
            saveServer(f.url.removeSuffix("/")) // as the placeholder shows it, without the slash
            waitText("서버 주소를 저장했어요")
            click("\uB85C\uADF8\uC778")
            waitText("이메일과 비밀번호를 입력해 주세요")
            // The spaces around the email are never removed by a later step, and the third attempt
            // succeeds, so the app must trim the email before sending it.
            type(0, " ${f.email} ")
            // A wrong password first, to see the mismatch message before the real login.
            type(1, "wrong-password")
            click("\uB85C\uADF8\uC778")
            waitText("이메일 또는 비밀번호가 맞지 않아요")
            type(1, f.password)
            click("\uB85C\uADF8\uC778")
            waitText("안녕하세요, 엄마님")

            val saved = f.container.sessionStore.snapshot()
            assertTrue(saved.isParentLoggedIn)
            // A new AppContainer reads the session afresh, so equal token pairs show the tokens
            // were persisted and not only held by the first container.
            val fresh = runBlocking { AppContainer(ApplicationProvider.getApplicationContext()).sessionStore.current() }
            assertEquals(saved.accessToken to saved.refreshToken, fresh.accessToken to fresh.refreshToken)
            first.close()
            f.launchApp()
            waitText("안녕하세요, 엄마님")
            // After the relaunch home opens directly; no editable field means no login form was
            // shown.
            assertTrue(rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
        } finally {
            f.close()
        }
    }

    @Test
    fun registersANewFamilyThenJoinsItWithAGuardianInvite() {
        val f = TestFamily()
        try {
            f.signInApp(loggedIn = false)
            val first = ActivityScenario.launch(MainActivity::class.java)
            click("\uCC98\uC74C\uC774\uC5D0\uC694 \u00B7 \uAC00\uC785\uD558\uAE30")
            // The fourth field is left empty so the first submit is refused and asks for a family
            // name.
            listOf(f.email, f.password, "엄마", "").forEachIndexed { i, v -> type(i, v) }
            click("\uAC00\uC785\uD558\uACE0 \uC2DC\uC791\uD558\uAE30")
            waitText("가족 이름을 입력해 주세요")
            type(3, "우리집")
            click("\uAC00\uC785\uD558\uACE0 \uC2DC\uC791\uD558\uAE30")
            waitText("안녕하세요, 엄마님")

            // Logs in as the new account through the family's guardian client, storing its tokens
            // there, to read back the family the app created.
            val mom = runBlocking { f.guardianStore.saveParentTokens(f.guardian.login(LoginRequest(f.email, f.password))); f.guardian.me() }
            assertEquals("우리집", mom.family.name)
            // The invitation code the second guardian will use to join the same family.
            val code = runBlocking { f.guardian.createGuardianInvitation().code }
            first.close() // before the tokens go, so no poll of the home screen ends the session
            // Clearing the tokens makes the next launch show the start screen again.
            runBlocking { f.container.sessionStore.clearParentTokens() }

            f.launchApp()
            click("\uCC98\uC74C\uC774\uC5D0\uC694 \u00B7 \uAC00\uC785\uD558\uAE30")
            // The single toggle on the sign-up form switches it to joining a family; the fourth
            // field then takes the invite code.
            rule.onNode(isToggleable()).performScrollTo().performClick()
            // A wrong code first, to see the invalid-code message.
            listOf("dad@example.com", "secret456", "아빠", "ZZZZZZZZ").forEachIndexed { i, v -> type(i, v) }
            click("\uAC00\uC785\uD558\uACE0 \uC2DC\uC791\uD558\uAE30")
            waitText("초대 코드가 올바르지 않아요")
            // The code is sent in lower case and must still be accepted.
            type(3, code.lowercase())
            click("\uAC00\uC785\uD558\uACE0 \uC2DC\uC791\uD558\uAE30")
            waitText("안녕하세요, 아빠님")
            val dad = runBlocking { f.container.api.me() }
            // Both guardians must belong to one family id, and the app's session must be the
            // second account.
            assertEquals(mom.family.id to "dad@example.com", dad.family.id to dad.email)
        } finally {
            f.close()
        }
    }
}
