package app.hoho.core.util

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import app.hoho.core.api.EnrollResponse
import app.hoho.core.api.TokenPair
import kotlinx.coroutines.flow.Flow

/**
 * 세션 보관/관찰 계약.
 */
interface SessionStore {
    val session: Flow<Session>
    suspend fun current(): Session

    /** 비-suspend 스냅샷. */
    fun snapshot(): Session

    /**
     * nowMillis is the base for the absolute expiry; pass a fixed value for deterministic results.
     */
    suspend fun saveParentTokens(tokens: TokenPair, nowMillis: Long = System.currentTimeMillis())
    /**
     * The two partial clears each leave the other group and baseUrl; only clear() removes
     * everything.
     */
    suspend fun clearParentTokens()

    suspend fun saveEnrollment(enrollment: EnrollResponse)
    suspend fun clearEnrollment()

    suspend fun setBaseUrl(baseUrl: String?)

    /** 모든 세션 상태를 지운다 — base URL 포함. */
    suspend fun clear()
}

// 세션용 Preferences DataStore 싱글톤.
internal val Context.hohoSessionDataStore by preferencesDataStore(name = "hoho_session")
