/*
 * Tests session renewal in two halves. Without UI, expiring the access tokens on the backend must
 * make one me() call refresh and retry, rotating both tokens in the store. With the app on home, a
 * refresh token the backend refuses must make the call fail with 401, clear the session, emit on
 * logoutEvents and bring back the two-field login form. The counting collector and the thread
 * override must be in place before the failing call, or the emission is missed or the lifecycle
 * check throws.
 */
package app.hoho.parent.ui.auth

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.hoho.core.api.TokenPair
import app.hoho.parent.testing.TestFamily
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Job 5: a 401 renews the session once; a refused refresh ends it and the app returns to login. */
@RunWith(RobolectricTestRunner::class)
class SessionRenewalTest {
    /**
     * An empty rule; the app is started by launchApp and the rule only queries its nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * logoutEvents is emitted on the HTTP thread; on a device ParentRoot's collector then runs on
     * the main thread, but the compose rule's unconfined effect dispatcher runs it right there. The
     * main thread waits for that call meanwhile, so lifecycle's main-thread check is waived (as
     * androidx's InstantTaskExecutorRule does).
     */
    private fun anyThreadIsMain() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        // Disk and main-thread work run inline on the calling thread. The delegate is global, so
        // finally sets it back to null.
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun postToMainThread(runnable: Runnable) = runnable.run()
        override fun isMainThread() = true
    })

    @Test
    fun expiredTokenIsRenewedOnceAndARefusedRefreshReturnsToLogin() {
        val f = TestFamily()
        try {
            f.register()
            f.signInApp()
            val store = f.container.sessionStore
            val before = store.snapshot()
            f.backend.expireAccessTokens()
            // The call succeeds although the token expired, so the client refreshed and retried
            // it.
            assertEquals("엄마", runBlocking { f.container.api.me() }.displayName)
            val renewed = store.snapshot()
            // Both tokens differ afterwards: the refresh rotated the refresh token as well.
            assertNotEquals(before.accessToken, renewed.accessToken)
            assertNotEquals(before.refreshToken, renewed.refreshToken)

            f.launchApp()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("안녕하세요, 엄마님")).fetchSemanticsNodes().isNotEmpty() }
            var logouts = 0
            // The collector counts every logout emission; it starts before the failure so it
            // cannot miss it.
            f.container.appScope.launch { f.container.logoutEvents.collect { logouts++ } }
            anyThreadIsMain()
            // Keeps the current access token but pairs it with a refresh token the backend will
            // refuse.
            runBlocking { store.saveParentTokens(TokenPair(renewed.accessToken!!, "bad-refresh", 3600)) }
            f.backend.expireAccessTokens()
            // The refresh is refused, so the original 401 reaches the caller as an HttpException.
            val failure = runCatching { runBlocking { f.container.api.me() } }.exceptionOrNull()
            assertEquals(401, (failure as HttpException).code())
            // The refused refresh must also have cleared the stored parent session.
            assertFalse(store.snapshot().isParentLoggedIn)
            // The nodes first: fetching them also runs the main looper, where the collector above counts.
            rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 && logouts > 0 }
        } finally {
            // Undoes anyThreadIsMain even when an assertion failed, before the family closes.
            ArchTaskExecutor.getInstance().setDelegate(null)
            f.close()
        }
    }
}
