/*
 * Persists the session state (server base URL, parent access and refresh tokens with their expiry,
 * and the device enrollment) in a Preferences DataStore and exposes it as a Flow of Session plus a
 * synchronous snapshot. Every write goes through the private edit helper, which applies its
 * changes in one DataStore transaction and then rebuilds the cached Session from the result. The
 * cache is also refreshed on each emission of session, so snapshot only blocks before the first
 * read or write.
 */
package app.hoho.core.util

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.hoho.core.api.EnrollResponse
import app.hoho.core.api.TokenPair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * DataStore-backed [SessionStore] holding the base URL, the parent tokens and the enrollment.
 */
class DataStoreSessionStore(context: Context) : SessionStore {

    private val store: DataStore<Preferences> = context.applicationContext.hohoSessionDataStore

    /** Last known session, so [snapshot] is synchronous. Updated as [session] collects and after each edit. */
    @Volatile
    private var cache: Session? = null

    /**
     * Emits a new Session each time the stored preferences change, but the cache is only updated
     * while something collects it.
     */
    override val session: Flow<Session> = store.data.map { it.toSession().also { s -> cache = s } }

    /**
     * Taking the first emission reads the current stored data and refreshes the cache as a side
     * effect.
     */
    override suspend fun current(): Session = session.first()

    override fun snapshot(): Session =
        cache ?: runBlocking { current() } // blocks only while nothing has been cached yet

    override suspend fun saveParentTokens(tokens: TokenPair, nowMillis: Long) = edit { p ->
        p[K.ACCESS] = tokens.accessToken
        p[K.REFRESH] = tokens.refreshToken
        // Treats expiresIn as seconds: with nowMillis 1_000_000 and expiresIn 3600 the stored
        // expiry is 4_600_000.
        p[K.ACCESS_EXP] = nowMillis + tokens.expiresIn * 1000
    }

    /**
     * Removes only the token keys, so enrollment and base URL survive.
     */
    override suspend fun clearParentTokens() = edit { p ->
        p.remove(K.ACCESS); p.remove(K.REFRESH); p.remove(K.ACCESS_EXP)
    }

    override suspend fun saveEnrollment(enrollment: EnrollResponse) = edit { p ->
        p[K.DEVICE_TOKEN] = enrollment.deviceToken
        p[K.DEVICE_ID] = enrollment.deviceId
        p[K.CHILD_ID] = enrollment.childId
        p[K.CHILD_NAME] = enrollment.childName
        p[K.FAMILY_TZ] = enrollment.familyTimezone
    }

    /**
     * Removes only the enrollment keys, so parent tokens and base URL survive.
     */
    override suspend fun clearEnrollment() = edit { p ->
        p.remove(K.DEVICE_TOKEN); p.remove(K.DEVICE_ID); p.remove(K.CHILD_ID); p.remove(K.CHILD_NAME); p.remove(K.FAMILY_TZ)
    }

    /**
     * Null, empty or whitespace-only input removes the key, so Session.baseUrl reads null rather
     * than blank.
     */
    override suspend fun setBaseUrl(baseUrl: String?) = edit { p ->
        if (baseUrl.isNullOrBlank()) p.remove(K.BASE_URL) else p[K.BASE_URL] = baseUrl
    }

    /**
     * Removes every key, tokens, enrollment and base URL alike.
     */
    override suspend fun clear() = edit { it.clear() }

    // Refresh the cache after the edit so reads after the write are already current.
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        // store.edit returns the preferences as written by this transaction.
        val prefs = store.edit { block(it) }
        cache = prefs.toSession()
    }

    /**
     * A missing key yields a null field.
     */
    private fun Preferences.toSession() = Session(
        baseUrl = this[K.BASE_URL],
        accessToken = this[K.ACCESS],
        refreshToken = this[K.REFRESH],
        accessTokenExpiresAtMillis = this[K.ACCESS_EXP],
        deviceToken = this[K.DEVICE_TOKEN],
        deviceId = this[K.DEVICE_ID],
        childId = this[K.CHILD_ID],
        childName = this[K.CHILD_NAME],
        familyTimezone = this[K.FAMILY_TZ],
    )

    /**
     * These strings are the stored key names, so renaming one leaves existing saved values unread.
     */
    private object K {
        val BASE_URL = stringPreferencesKey("base_url")
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val ACCESS_EXP = longPreferencesKey("access_token_expires_at")
        val DEVICE_TOKEN = stringPreferencesKey("device_token")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val CHILD_ID = stringPreferencesKey("child_id")
        val CHILD_NAME = stringPreferencesKey("child_name")
        val FAMILY_TZ = stringPreferencesKey("family_timezone")
    }
}
