/*
 * Test support that starts a StubBackend and a guardian client for tests driving the real app.
 * Building it starts the backend and clears the app container's session. register creates the
 * guardian account. signInApp copies the URL and the guardian's tokens into the app's session
 * store. enrollChild adds a child device, and launchApp opens MainActivity. close must run at the
 * end to close the activity and stop the backend. ChildDevice wraps one enrolled device's client.
 */
package app.hoho.parent.testing

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.hoho.core.api.ApiClient
import app.hoho.core.api.ChildInvitationRequest
import app.hoho.core.api.DevicePermissions
import app.hoho.core.api.EnrollRequest
import app.hoho.core.api.EnrollResponse
import app.hoho.core.api.HeartbeatRequest
import app.hoho.core.api.HohoApi
import app.hoho.core.api.RegisterRequest
import app.hoho.core.api.TokenPair
import app.hoho.core.api.Wire
import app.hoho.core.util.InMemorySessionStore
import app.hoho.core.util.Session
import app.hoho.parent.AppContainer
import app.hoho.parent.HohoParentApp
import app.hoho.parent.MainActivity
import app.hoho.stub.StubBackend
import kotlinx.coroutines.runBlocking

/**
 * Test support: the backend stand-in on a free port of this machine, one guardian account, and child
 * devices that talk to it through the app's own HohoApi (their device token as the bearer).
 */
class TestFamily(val email: String = "mom@example.com", val password: String = "secret123") {
    val backend = StubBackend()
    /**
     * The backend starts as the object is built. The URL it returns is used for the guardian, the
     * app and every device client.
     */
    val url: String = backend.start()
    val guardianStore = InMemorySessionStore()
    val guardian: HohoApi = ApiClient.forParent(url, guardianStore, {}, false)

    /** The running app's container, with its DataStore session cleared (the store outlives one test). */
    val container: AppContainer = ApplicationProvider.getApplicationContext<HohoParentApp>().container
        .also { runBlocking { it.sessionStore.clear() } }

    fun register(name: String = "엄마", family: String = "우리집") = runBlocking {
        // The tokens go into guardianStore so later guardian calls are authenticated. signInApp
        // also reads them from there.
        guardianStore.saveParentTokens(guardian.register(RegisterRequest(email, password, name, family)))
    }

    /** Points the app at the stand-in and, unless [loggedIn] is false, logs it in as this guardian. */
    fun signInApp(loggedIn: Boolean = true) = runBlocking {
        container.sessionStore.setBaseUrl(url)
        val s = guardianStore.current()
        // register must come first, because both stored tokens are read with !!. The copied pair
        // gets an expiry of 3600 seconds.
        if (loggedIn) container.sessionStore.saveParentTokens(TokenPair(s.accessToken!!, s.refreshToken!!, 3600))
    }

    /** A child connected with a code the guardian made, on a device that has sent one heartbeat. */
    fun enrollChild(childName: String = "하늘"): ChildDevice = runBlocking {
        val code = guardian.createChildInvitation(ChildInvitationRequest(childName)).code
        val e = guardian.enroll(EnrollRequest(code, "Pixel 8", "15", Wire.MANAGEMENT_STANDARD))
        // The device client authenticates with the enrollment's device token. One heartbeat is
        // sent before the device is returned.
        ChildDevice(e, ApiClient.forParent(url, InMemorySessionStore(Session(accessToken = e.deviceToken)), {}, false))
            .also { it.heartbeat() }
    }

    /**
     * The launched scenario is kept so close can shut it.
     */
    private var app: ActivityScenario<MainActivity>? = null

    /**
     * Launches MainActivity, to be closed by [close]. Left open, the compose rule's teardown cancels work still
     * running in it (a text field's cursor blink, say), whose last state write then waits on a main looper Robolectric
     * resets, leaving Compose's global snapshot dispatcher stuck for the test classes after this one.
     */
    fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { app = it }

    fun close() {
        // The activity is closed before the backend stops, and does nothing when launchApp was
        // never called.
        app?.close()
        backend.stop()
    }
}

class ChildDevice(val enrollment: EnrollResponse, val api: HohoApi) {
    val id: String get() = enrollment.deviceId

    fun heartbeat(appliedVersion: Long = 0, battery: Int = 80, lock: Boolean = false) = runBlocking {
        // By default the device reports 80% battery, the fixed permission flags and free mode.
        // appliedVersion lets a test report a policy version as applied.
        api.heartbeat(id, HeartbeatRequest(battery, DevicePermissions(true, true, true, true, false), appliedVersion, Wire.MODE_FREE, lock))
    }
}
