/*
 * Keeps the session only in memory, in one MutableStateFlow that is exposed read-only as session.
 * Each write copies the current Session with some fields changed and assigns it back, so
 * collectors get every new value.
 */
package app.hoho.core.util

import app.hoho.core.api.EnrollResponse
import app.hoho.core.api.TokenPair
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 영속 없는 SessionStore — 상태를 StateFlow 하나로만 보관한다.
 */
class InMemorySessionStore(initial: Session = Session()) : SessionStore {
    private val state = MutableStateFlow(initial)

    override val session: StateFlow<Session> = state.asStateFlow()

    override suspend fun current(): Session = state.value

    override fun snapshot(): Session = state.value

    override suspend fun saveParentTokens(tokens: TokenPair, nowMillis: Long) {
        // Turns the relative lifetime into an absolute time; for example, expiresIn 3600 with
        // nowMillis 1000 gives 3601000.
        state.value = state.value.copy(
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            accessTokenExpiresAtMillis = nowMillis + tokens.expiresIn * 1000L,
        )
    }

    override suspend fun clearParentTokens() {
        // Only the parent token fields are cleared; enrollment and base URL stay.
        state.value = state.value.copy(accessToken = null, refreshToken = null, accessTokenExpiresAtMillis = null)
    }

    override suspend fun saveEnrollment(enrollment: EnrollResponse) {
        state.value = state.value.copy(
            deviceToken = enrollment.deviceToken,
            deviceId = enrollment.deviceId,
            childId = enrollment.childId,
            childName = enrollment.childName,
            familyTimezone = enrollment.familyTimezone,
        )
    }

    override suspend fun clearEnrollment() {
        // Tokens and base URL stay untouched.
        state.value = state.value.copy(
            deviceToken = null, deviceId = null, childId = null, childName = null, familyTimezone = null,
        )
    }

    override suspend fun setBaseUrl(baseUrl: String?) {
        state.value = state.value.copy(baseUrl = baseUrl)
    }

    override suspend fun clear() {
        // Resets to an empty Session rather than the constructor's initial value, so the base URL
        // is cleared too.
        state.value = Session()
    }
}
