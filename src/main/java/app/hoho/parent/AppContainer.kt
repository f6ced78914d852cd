package app.hoho.parent

import android.content.Context
import app.hoho.core.api.ApiClient
import app.hoho.core.api.HohoApi
import app.hoho.core.util.DataStoreSessionStore
import app.hoho.core.util.SessionStore
import app.hoho.parent.data.CommandTracker
import app.hoho.parent.data.FamilyRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Minimal manual DI. Holds the session store, the family repository/command tracker, and a cached
 * HohoApi keyed by base URL so the server can be re-pointed at runtime.
 * All API access flows through [api]; an ended session is announced via [logoutEvents].
 */
class AppContainer(context: Context) {

    val sessionStore: SessionStore = DataStoreSessionStore(context)

    // App-lifetime scope for repositories/trackers that must outlive any screen.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * One buffer slot lets tryEmit succeed while a collector is busy; with no collector the event
     * is lost, as nothing is replayed.
     */
    private val _logoutEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val logoutEvents: SharedFlow<Unit> = _logoutEvents

    /**
     * URL and client share one pair, so a single read never mixes them.
     */
    @Volatile private var cached: Pair<String, HohoApi>? = null

    val baseUrl: String get() = sessionStore.snapshot().baseUrl ?: BuildConfig.DEFAULT_BASE_URL

    val api: HohoApi
        get() {
            val url = ApiClient.normalizeBaseUrl(baseUrl)
            // Reused while the normalized URL matches; a new base URL builds a new client.
            cached?.let { if (it.first == url) return it.second }
            return ApiClient.forParent(url, sessionStore, { onSessionEnded() }, BuildConfig.DEBUG)
                .also { cached = url to it }
        }

    /**
     * Passed as lambdas so each call reads api anew and follows base URL changes.
     */
    val family = FamilyRepository(api = { api })
    val commands = CommandTracker(api = { api }, scope = appScope)

    fun logout() {
        appScope.launch {
            sessionStore.clearParentTokens()
            onSessionEnded()
        }
    }

    private fun onSessionEnded() {
        appScope.launch { family.clear(); commands.clearAll() }
        _logoutEvents.tryEmit(Unit)
    }
}
