/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, and Retrofit builds their
 * implementation at runtime from the annotations, resolving each relative path against the base
 * URL of its Retrofit instance. Account calls return token pairs, and most other calls are scoped
 * to one device by putting its id into the {device_id} segment. Each call suspends until the
 * response is converted into the declared type, and a non-2xx status is thrown as an exception
 * rather than returned.
 */
package app.hoho.core.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface HohoApi {
    /**
     * All four auth calls, register through refresh, return the same TokenPair type.
     */
    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): TokenPair

    @POST("auth/register-with-invite")
    suspend fun registerWithInvite(@Body body: RegisterWithInviteRequest): TokenPair

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): TokenPair

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): TokenPair

    @GET("me")
    suspend fun me(): MeResponse

    @GET("children")
    suspend fun children(): List<ChildSummary>

    @POST("family/guardians/invitations")
    suspend fun createGuardianInvitation(): GuardianInvitation

    @POST("family/invitations")
    suspend fun createChildInvitation(@Body body: ChildInvitationRequest): ChildInvitation

    @POST("devices/enroll")
    suspend fun enroll(@Body body: EnrollRequest): EnrollResponse

    /**
     * With no return type, the call resolves to Unit and ignores any response body; the other
     * delete calls and markNotificationRead work the same way.
     */
    @DELETE("devices/{device_id}")
    suspend fun deleteDevice(@Path("device_id") deviceId: String)

    @GET("devices/{device_id}/policy")
    suspend fun getPolicy(@Path("device_id") deviceId: String): Policy

    @PUT("devices/{device_id}/policy")
    suspend fun putPolicy(
        @Path("device_id") deviceId: String,
        @Body body: PolicyUpdateRequest,
    ): Policy

    @POST("devices/{device_id}/heartbeat")
    suspend fun heartbeat(
        @Path("device_id") deviceId: String,
        @Body body: HeartbeatRequest,
    ): HeartbeatResponse

    /**
     * Shares its GET path with recentCommands and differs only in the query: this call sends
     * status, which defaults to pending, and never sends limit.
     */
    @GET("devices/{device_id}/commands")
    suspend fun pendingCommands(
        @Path("device_id") deviceId: String,
        @Query("status") status: String = "pending",
    ): List<Command>

    @POST("devices/{device_id}/commands/{command_id}/ack")
    suspend fun ackCommand(
        @Path("device_id") deviceId: String,
        @Path("command_id") commandId: String,
        @Body body: CommandAckRequest,
    ): Command

    @POST("devices/{device_id}/commands")
    suspend fun postCommand(
        @Path("device_id") deviceId: String,
        @Body body: CommandRequest,
    ): Command

    @GET("devices/{device_id}/commands/{command_id}")
    suspend fun getCommand(
        @Path("device_id") deviceId: String,
        @Path("command_id") commandId: String,
    ): Command

    /**
     * Sends limit, which defaults to 20, and no status query, whereas pendingCommands sends status
     * and no limit.
     */
    @GET("devices/{device_id}/commands")
    suspend fun recentCommands(
        @Path("device_id") deviceId: String,
        @Query("limit") limit: Int = 20,
    ): List<Command>

    @POST("devices/{device_id}/locations")
    suspend fun postLocation(
        @Path("device_id") deviceId: String,
        @Body body: LocationUploadRequest,
    ): LocationUploadResponse

    /**
     * The nullable return type makes callers handle the case where there is no latest location.
     */
    @GET("devices/{device_id}/locations/latest")
    suspend fun latestLocation(@Path("device_id") deviceId: String): LatestLocation?

    @DELETE("devices/{device_id}/locations")
    suspend fun deleteLocations(@Path("device_id") deviceId: String)

    /**
     * Geofences are listed per child through the child_id query, not per device; the parameter is
     * non-null, so it is always sent.
     */
    @GET("geofences")
    suspend fun geofences(@Query("child_id") childId: String): List<Geofence>

    @POST("geofences")
    suspend fun createGeofence(@Body body: GeofenceCreateRequest): Geofence

    @DELETE("geofences/{geofence_id}")
    suspend fun deleteGeofence(@Path("geofence_id") geofenceId: String)

    @GET("devices/{device_id}/apps")
    suspend fun getApps(@Path("device_id") deviceId: String): List<InstalledApp>

    /**
     * Sends the whole app list in one PUT and gets back only a count, not the stored apps.
     */
    @PUT("devices/{device_id}/apps")
    suspend fun putApps(
        @Path("device_id") deviceId: String,
        @Body body: InstalledAppsRequest,
    ): CountResponse

    @POST("devices/{device_id}/usage/batch")
    suspend fun postUsageBatch(
        @Path("device_id") deviceId: String,
        @Body body: UsageBatchRequest,
    ): UpsertedResponse

    /**
     * The date parameter defaults to null, and Retrofit omits a null query parameter, so a call
     * without a date sends no date query at all.
     */
    @GET("devices/{device_id}/usage")
    suspend fun getUsage(
        @Path("device_id") deviceId: String,
        @Query("date") date: String? = null,
    ): UsageResponse

    @POST("extension-requests")
    suspend fun createExtensionRequest(
        @Body body: ExtensionRequestCreate,
    ): ExtensionRequest

    /**
     * Defaults to the pending status; a null status omits the query parameter and lists all.
     */
    @GET("extension-requests")
    suspend fun extensionRequests(
        @Query("status") status: String? = "pending",
    ): List<ExtensionRequest>

    /**
     * The decision is posted under the request's own id, and the reply is decoded as an
     * ExtensionRequest.
     */
    @POST("extension-requests/{request_id}/decision")
    suspend fun decideExtensionRequest(
        @Path("request_id") requestId: String,
        @Body body: ExtensionDecisionRequest,
    ): ExtensionRequest

    /**
     * A call without an argument sends limit=50.
     */
    @GET("notifications")
    suspend fun notifications(
        @Query("limit") limit: Int = 50,
    ): List<NotificationItem>

    @POST("notifications/{notification_id}/read")
    suspend fun markNotificationRead(@Path("notification_id") notificationId: String)

    /**
     * Returns an IdResponse that holds a single id string.
     */
    @POST("devices/{device_id}/policy/events")
    suspend fun postPolicyEvent(
        @Path("device_id") deviceId: String,
        @Body body: PolicyEventRequest,
    ): IdResponse
}
