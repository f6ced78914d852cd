/*
 * Runs every HohoApi call against a StubBackend in one long scenario, using guardian clients and a
 * device client all built by ApiClient.forParent. Each step feeds the next. A guardian registers,
 * and a second guardian joins by invitation. A child device enrolls and then uses its device token
 * for heartbeats, policy events, command acks, app and usage uploads, locations and extension
 * requests. Each assertion shows that request encoding and response decoding agree with the
 * backend. The finally block stops the backend even when an assertion fails.
 */
package app.hoho.core.api

import app.hoho.core.util.InMemorySessionStore
import app.hoho.core.util.Session
import app.hoho.stub.StubBackend
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException

/** Job 17: every HohoApi call, guardian and child device, encoded and decoded against the stand-in. */
class ApiRoundTripTest {
    @Test
    fun everyCallRoundTrips() = runBlocking {
        val backend = StubBackend()
        // start returns the base URL that every client below is pointed at.
        val url = backend.start()
        try {
            val momStore = InMemorySessionStore()
            // Each client gets its own in-memory session store. Saving the tokens from register is
            // what authenticates the later calls on that client.
            val mom = ApiClient.forParent(url, momStore, {}, false)
            momStore.saveParentTokens(mom.register(RegisterRequest("mom@example.com", "secret123", "엄마", "우리집")))
            val me = mom.me()
            assertEquals(Triple("엄마", "mom@example.com", "우리집"), Triple(me.displayName, me.email, me.family.name))

            val dadStore = InMemorySessionStore()
            val dad = ApiClient.forParent(url, dadStore, {}, false)
            val invite = mom.createGuardianInvitation()
            assertEquals(8, invite.code.length)
            dadStore.saveParentTokens(dad.registerWithInvite(RegisterWithInviteRequest("dad@example.com", "secret456", "아빠", invite.code)))
            // Both guardians see the same family object, which shows the invitation code joined
            // the second account to the first family.
            assertEquals(me.family, dad.me().family)
            val login = mom.login(LoginRequest("mom@example.com", "secret123"))
            val renewed = mom.refresh(RefreshRequest(login.refreshToken))
            // Refreshing yields a different token pair. Saving it means the rest of the test runs
            // on the renewed tokens.
            assertNotEquals(login, renewed)
            momStore.saveParentTokens(renewed)

            // A child device, enrolled with a code the guardian made.
            val inv = mom.createChildInvitation(ChildInvitationRequest("하늘"))
            assertTrue(inv.qrPayload.endsWith("code=${inv.code}"))
            val e = mom.enroll(EnrollRequest(inv.code, "Pixel 8", "15", Wire.MANAGEMENT_STANDARD))
            assertEquals("하늘" to "Asia/Seoul", e.childName to e.familyTimezone)
            // The device client carries the enrollment's device token as its access token, so the
            // calls on dev are made as the device.
            val dev = ApiClient.forParent(url, InMemorySessionStore(Session(accessToken = e.deviceToken)), {}, false)
            val id = e.deviceId
            val beat = dev.heartbeat(id, HeartbeatRequest(55, DevicePermissions(true, true, false, true, false), 0, Wire.MODE_FREE, false))
            assertEquals(1L to 0, beat.policyVersion to beat.pendingCommands)
            val child = mom.children().single()
            // The battery and permissions the device reported show up on the guardian's children
            // list.
            assertEquals(Triple(e.childId, 55, false), Triple(child.childId, child.batteryPct, child.permissions?.locationBackground))

            // Policy: put on the version read, applied by the device.
            val policy = mom.getPolicy(id)
            // The update carries the version it was read at, and the reply is one version higher
            // with the new budget.
            val put = mom.putPolicy(id, PolicyUpdateRequest(policy.version, policy.payload.copy(dailyBudgetMinutes = 120)))
            assertEquals(policy.version + 1 to 120, put.version to put.payload.dailyBudgetMinutes)
            assertTrue(dev.postPolicyEvent(id, PolicyEventRequest(put.version, Wire.POLICY_EVENT_APPLIED)).id.isNotEmpty())
            // The guardian sees the applied version only after the device posts its applied event.
            assertEquals(put.version, mom.children().single().policy.appliedVersion)

            // Command: requested → delivered (fetched by the device) → succeeded (acked).
            val cmd = mom.postCommand(id, CommandRequest.lock(30))
            assertEquals(Triple("lock", 30, Wire.COMMAND_STATUS_REQUESTED), Triple(cmd.commandType, cmd.payload?.minutes, cmd.status))
            // Fetching pending commands on the device moves the command from requested to
            // delivered.
            assertEquals(listOf(cmd.commandId to Wire.COMMAND_STATUS_DELIVERED), dev.pendingCommands(id).map { it.commandId to it.status })
            assertEquals(Wire.COMMAND_STATUS_SUCCEEDED, dev.ackCommand(id, cmd.commandId, CommandAckRequest(Wire.COMMAND_STATUS_SUCCEEDED)).status)
            // The device's ack is what sets acknowledgedAt on the guardian's view of the command.
            assertTrue(mom.getCommand(id, cmd.commandId).acknowledgedAt != null)
            assertEquals(listOf(cmd.commandId), mom.recentCommands(id, 5).map { it.commandId })

            // Apps and usage.
            val yt = PolicyPayload.YOUTUBE_PACKAGE
            assertEquals(2, dev.putApps(id, InstalledAppsRequest(listOf(AppInfo(yt, "YouTube", "video"), AppInfo("com.game", "Game", "game")))).count)
            assertEquals(listOf("YouTube", "Game"), mom.getApps(id).map { it.displayName })
            // The date is taken in Asia/Seoul, the family timezone the enrollment reported, so the
            // usage batch and getUsage name the same day.
            val today = LocalDate.now(ZoneId.of("Asia/Seoul")).toString()
            assertEquals(2, dev.postUsageBatch(id, UsageBatchRequest(today, listOf(UsageUploadItem(yt, "YouTube", 600), UsageUploadItem("com.game", "Game", 300)))).upserted)
            val usage = mom.getUsage(id, today)
            // The total is 600 + 300 = 900 seconds. The categories come from those given in
            // putApps.
            assertEquals(Triple(900L, mapOf("video" to 600L, "game" to 300L), yt), Triple(usage.totalSeconds, usage.byCategory, usage.items.first().packageName))

            // Location and geofences.
            val fence = mom.createGeofence(GeofenceCreateRequest(e.childId, "학교", 37.5, 127.0, 200))
            assertEquals("학교" to Wire.GEOFENCE_STATE_UNKNOWN, fence.label to fence.state)
            val upload = dev.postLocation(id, LocationUploadRequest(37.5001, 127.0, 12.5, 50, Instant.now().toString()))
            // The uploaded point is 0.0001 degrees of latitude, about 11 m, from the fence center.
            // That lies inside the 200 m radius, so the upload reports an ENTER event.
            assertEquals(listOf(GeofenceEvent(fence.id, "학교", Wire.GEOFENCE_EVENT_ENTER)), upload.geofenceEvents)
            val latest = mom.latestLocation(id)!!
            assertEquals(Triple(37.5001, 12.5, false), Triple(latest.latitude, latest.accuracyM, latest.stale))
            assertEquals(listOf("inside"), mom.geofences(e.childId).map { it.state })
            mom.deleteLocations(id)
            // After deleteLocations, latestLocation fails with HTTP 404, the case
            // LocationViewModel shows as NotFound.
            assertEquals(404, (runCatching { mom.latestLocation(id) }.exceptionOrNull() as HttpException).code())
            mom.deleteGeofence(fence.id)
            assertTrue(mom.geofences(e.childId).isEmpty())

            // Extension request decided; notifications read.
            val req = dev.createExtensionRequest(ExtensionRequestCreate(yt, 15, "숙제 끝"))
            assertEquals(Triple("YouTube", 15, Wire.EXTENSION_PENDING), Triple(req.appDisplayName, req.requestedMinutes, req.status))
            assertEquals(listOf(req.id), mom.extensionRequests().map { it.id })
            val decided = mom.decideExtensionRequest(req.id, ExtensionDecisionRequest(Wire.DECISION_APPROVE_30))
            // Approving with DECISION_APPROVE_30 grants 30 minutes and raises the policy version
            // once more past the earlier put.
            assertEquals(Triple(Wire.EXTENSION_APPROVED, 30, put.version + 1), Triple(decided.status, decided.grantedMinutes, decided.policyVersion))
            assertTrue(mom.extensionRequests().isEmpty())
            // With no argument only pending requests are listed; passing null lists the decided
            // one as well.
            assertEquals(listOf(Wire.EXTENSION_APPROVED), mom.extensionRequests(null).map { it.status })
            val notes = mom.notifications(10)
            assertEquals(listOf(Wire.NOTIF_EXTENSION_REQUEST, Wire.NOTIF_GEOFENCE_ENTER), notes.map { it.type })
            mom.markNotificationRead(notes.first().id)
            // Only the notification marked read changes; the other stays unread.
            assertEquals(listOf(true, false), mom.notifications().map { it.read })

            // Unlinked: the child stays, without a device.
            mom.deleteDevice(id)
            // Deleting the device unlinks it but keeps the child, whose device is now null.
            assertEquals(null, mom.children().single().device)
        } finally {
            backend.stop()
        }
    }
}
