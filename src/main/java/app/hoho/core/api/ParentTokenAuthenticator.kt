package app.hoho.core.api

import app.hoho.core.util.SessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * 부모 Access Token 만료(401) 시 Refresh Token 으로 갱신 후 원요청 재시도.
 * OkHttp [Authenticator] — 401 에 한해 호출된다.
 *
 * - 경로에 `/auth/` 가 포함된 요청(로그인/갱신 자체)의 401 은 재귀 방지를 위해 건너뛴다.
 * - 동시 요청이 중복 refresh 를 일으키지 않도록 [synchronized] 직렬화하고, 그 사이
 *   토큰이 이미 갱신됐다면(트리거된 토큰 ≠ 현재 토큰) 별도 refresh 없이 재시도한다.
 * - refresh 가 네트워크 오류 외의 이유로 실패하면 모든 토큰을 폐기하고 [onLogout] 을 호출한다.
 *   네트워크 오류면 세션을 유지한 채 이번 요청만 실패시킨다.
 */
class ParentTokenAuthenticator(
    private val sessionStore: SessionStore,
    private val refreshApi: HohoApi,
    private val onLogout: () -> Unit,
) : Authenticator {

    private val lock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        val request = response.request
        if (response.priorResponse != null) return null // 이미 1회 재시도 — 무한 루프 방지
        if (request.url.encodedPath.contains("/auth/")) return null // 로그인·갱신 자체는 재시도 안 함

        val failedToken = request.header("Authorization")?.removePrefix("Bearer ")

        synchronized(lock) {
            val current = sessionStore.snapshot()
            val latestToken = current.accessToken
            // A request sent without an Authorization header has a null failedToken, which never
            // equals a stored token, so it is retried with that token.
            if (!latestToken.isNullOrEmpty() && latestToken != failedToken) {
                // 다른 스레드의 refresh 로 토큰이 이미 갱신됨 → 추가 refresh 없이 재시도
                return withBearer(request, latestToken)
            }
            val refresh = current.refreshToken
            // Without a refresh token the session cannot be renewed, so it is cleared.
            if (refresh.isNullOrEmpty()) {
                logout()
                return null
            }
            // Authenticator 는 동기 호출되므로 suspend 인 refresh 를 runBlocking 으로 기다린다
            val result: ApiResult<TokenPair> = runBlocking {
                try {
                    ApiResult.Success(refreshApi.refresh(RefreshRequest(refresh)))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ApiResult.Failure(e.toApiError())
                }
            }
            return when (result) {
                is ApiResult.Success -> {
                    // Saved before the lock is released, so threads waiting on the lock see the
                    // new token as latestToken and retry without refreshing again.
                    runBlocking { sessionStore.saveParentTokens(result.value) }
                    withBearer(request, result.value.accessToken)
                }
                is ApiResult.Failure -> {
                    if (!result.error.isNetwork) logout() // 네트워크 오류가 아니면 재로그인. 네트워크면 세션 유지
                    null
                }
            }
        }
    }

    private fun logout() {
        runBlocking { sessionStore.clearParentTokens() }
        onLogout()
    }

    private fun withBearer(request: Request, token: String?): Request =
        request.newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
}
