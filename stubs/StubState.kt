/*
 * STAND-IN FOR THE HOHO BACKEND — not part of the app (see StubBackend.kt).
 *
 * This file: everything the backend knows, kept in memory, and every HohoApi endpoint computed
 * from it. One lock (this object) guards all of it. Guardians authenticate with an access token
 * from login/register/refresh, a child device with the device token from enroll.
 */
package app.hoho.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal class StubState(private val accessTtlSeconds: Long) {

    // ---- what is stored

    private class Family(val id: String, val name: String, val timezone: String)
    private class Guardian(val id: String, val family: Family, val email: String, val password: String, val displayName: String)
    /** A guardian invitation has no [childName]; a child one has. */
    private class Invitation(val code: String, val family: Family, val childName: String?, val expiresAt: Instant) {
        var used = false
    }
    private class Child(val id: String, val family: Family, val name: String)
    /** A guardian access token (expires) or a device token (no expiry). */
    private class Token(val guardian: Guardian?, val device: Device?, var expiresAt: Instant?)
    private class App(val pkg: String, val name: String, val category: String, val lastSeen: Instant)
    private class Used(val name: String, val seconds: Long)
    private class Location(val lat: Double, val lon: Double, val accuracy: Double, val battery: Int?, val measuredAt: Instant, val receivedAt: Instant)
    private class Geofence(val id: String, val child: Child, val label: String, val lat: Double, val lon: Double, val radius: Int, val enabled: Boolean) {
        var state = "unknown"
    }
    private class Notification(val id: String, val type: String, val child: Child, val title: String, val body: String, val refId: String?, val createdAt: Instant) {
        var read = false
    }
    private class Command(
        val id: String, val deviceId: String, val type: String, val minutes: Int?,
        val clientRequestId: String, val policyVersion: Long, val requestedAt: Instant,
    ) {
        var status = "requested"
        var deliveredAt: Instant? = null
        var acknowledgedAt: Instant? = null
        var reason: String? = null
        /** Not yet acknowledged: the device still has to carry it out. */
        val open get() = status == "requested" || status == "delivered"
    }
    private class ExtRequest(
        val id: String, val child: Child, val device: Device, val appPackage: String?, val appName: String?,
        val minutes: Int, val reason: String?, val createdAt: Instant,
    ) {
        var status = "pending"
        var decision: String? = null
        var granted: Int? = null
        var policyVersion: Long? = null
    }
    private class Device(val id: String, val child: Child, val model: String, val os: String, val management: String, var policy: JsonObject, var policyUpdatedAt: Instant) {
        var policyVersion = 1L
        var policyUpdatedBy: String? = null
        var appliedVersion = 0L
        var lastSeen: Instant? = null
        var battery: Int? = null
        var permissions: JsonObject? = null
        var mode: String? = null
        var lockActive = false
        val commands = mutableListOf<Command>()
        val locations = mutableListOf<Location>()
        var apps = listOf<App>()
        val usage = HashMap<LocalDate, LinkedHashMap<String, Used>>()
        /** The policy's timezone decides what "today" is for this device. */
        val zone: ZoneId
            get() = runCatching { ZoneId.of((policy["timezone"] as JsonPrimitive).content) }.getOrElse { ZoneId.of(child.family.timezone) }
        fun today(): LocalDate = LocalDate.now(zone)
        /** The newest fix by measured time; of equal ones, the last uploaded. */
        fun latest(): Location? = locations.reduceOrNull { a, b -> if (b.measuredAt < a.measuredAt) a else b }
        fun grants(): List<JsonObject> = (policy["temporary_grants"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
    }

    private var seq = 0
    private val random = SecureRandom()
    private val guardians = LinkedHashMap<String, Guardian>() // by e-mail
    private val invitations = HashMap<String, Invitation>() // by code
    private val children = mutableListOf<Child>()
    private val devices = LinkedHashMap<String, Device>()
    private val tokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Guardian>()
    private val geofences = LinkedHashMap<String, Geofence>()
    private val requests = mutableListOf<ExtRequest>()
    private val notifications = mutableListOf<Notification>()

    fun handle(c: Call): Reply = synchronized(this) {
        try {
            route(c)
        } catch (e: ApiFail) {
            e.reply()
        } catch (e: Exception) {
            ApiFail(500, "INTERNAL", e.toString()).reply()
        }
    }

    fun expireAccessTokens() = synchronized(this) {
        val past = now().minusSeconds(1)
        tokens.values.filter { it.guardian != null }.forEach { it.expiresAt = past }
    }

    // ---- routing and authentication

    private fun route(c: Call): Reply {
        val p = c.path
        fun at(method: String, pattern: String): Boolean {
            val parts = pattern.split('/')
            return c.method == method && parts.size == p.size && parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        }
        return when {
            at("POST", "auth/register") -> ok(register(c.json))
            at("POST", "auth/register-with-invite") -> ok(registerWithInvite(c.json))
            at("POST", "auth/login") -> ok(login(c.json))
            at("POST", "auth/refresh") -> ok(refresh(c.json))
            at("GET", "me") -> ok(me(guardian(c)))
            at("GET", "children") -> ok(guardian(c).let { g -> children.filter { it.family === g.family }.map { summary(it) } })
            at("POST", "family/guardians/invitations") -> created(guardianInvitation(guardian(c)))
            at("POST", "family/invitations") -> created(childInvitation(guardian(c), c))
            at("POST", "devices/enroll") -> created(enroll(c.json))
            at("DELETE", "devices/*") -> empty(deleteDevice(familyDevice(c, p[1])))
            at("GET", "devices/*/policy") -> ok(anyDevice(c, p[1]).policyJson())
            at("PUT", "devices/*/policy") -> ok(putPolicy(guardian(c), familyDevice(c, p[1]), c.json))
            at("POST", "devices/*/policy/events") -> ok(policyEvent(ownDevice(c, p[1]), c.json))
            at("POST", "devices/*/heartbeat") -> ok(heartbeat(ownDevice(c, p[1]), c.json))
            at("GET", "devices/*/commands") -> ok(listCommands(c, anyDevice(c, p[1])))
            at("POST", "devices/*/commands") -> created(postCommand(guardian(c), familyDevice(c, p[1]), c.json))
            at("GET", "devices/*/commands/*") -> ok(command(anyDevice(c, p[1]), p[3]).toJson())
            at("POST", "devices/*/commands/*/ack") -> ok(ack(ownDevice(c, p[1]), p[3], c.json))
            at("POST", "devices/*/locations") -> ok(postLocation(ownDevice(c, p[1]), c.json))
            at("GET", "devices/*/locations/latest") -> ok(latestLocation(anyDevice(c, p[1])))
            at("DELETE", "devices/*/locations") -> empty(deleteLocations(familyDevice(c, p[1])))
            at("GET", "devices/*/apps") -> ok(anyDevice(c, p[1]).apps.map { it.toJson() })
            at("PUT", "devices/*/apps") -> ok(putApps(ownDevice(c, p[1]), c.json))
            at("POST", "devices/*/usage/batch") -> ok(usageBatch(ownDevice(c, p[1]), c.json))
            at("GET", "devices/*/usage") -> ok(usage(anyDevice(c, p[1]), c.query["date"]))
            at("GET", "geofences") -> ok(geofenceList(guardian(c), c.query["child_id"] ?: invalid("child_id 가 필요해요")))
            at("POST", "geofences") -> created(createGeofence(guardian(c), c.json))
            at("DELETE", "geofences/*") -> empty(deleteGeofence(guardian(c), p[1]))
            at("POST", "extension-requests") -> created(createRequest(token(c).device ?: forbidden("기기 토큰이 필요해요"), c.json))
            at("GET", "extension-requests") -> ok(listRequests(guardian(c), c.query["status"]))
            at("POST", "extension-requests/*/decision") -> ok(decide(guardian(c), p[1], c.json))
            at("GET", "notifications") -> ok(notificationList(guardian(c), c.query["limit"]))
            at("POST", "notifications/*/read") -> empty(markRead(guardian(c), p[1]))
            else -> notFound("${c.method} /v1/${p.joinToString("/")} 경로가 없어요")
        }
    }

    private fun ok(body: Any?) = Reply(200, json(body))
    private fun created(body: Any?) = Reply(201, json(body))
    private fun empty(@Suppress("UNUSED_PARAMETER") done: Unit) = Reply(204, null)

    private fun token(c: Call): Token {
        val t = tokens[c.bearer ?: unauthorized("Authorization: Bearer 토큰이 없어요")] ?: unauthorized("알 수 없는 토큰이에요")
        if (t.expiresAt?.let { !now().isBefore(it) } == true) unauthorized("토큰이 만료됐어요")
        return t
    }

    private fun guardian(c: Call): Guardian = token(c).guardian ?: forbidden("보호자 토큰이 필요해요")

    /** A device of the calling guardian's family. */
    private fun familyDevice(c: Call, id: String): Device {
        val g = guardian(c)
        return devices[id]?.takeIf { it.child.family === g.family } ?: notFound("기기를 찾을 수 없어요")
    }

    /** The calling device itself. */
    private fun ownDevice(c: Call, id: String): Device {
        val d = token(c).device ?: forbidden("기기 토큰이 필요해요")
        return if (d.id == id) d else forbidden("다른 기기의 경로예요")
    }

    /** The calling device, or a device of the calling guardian's family. */
    private fun anyDevice(c: Call, id: String): Device = if (token(c).device != null) ownDevice(c, id) else familyDevice(c, id)

    private fun familyChild(g: Guardian, id: String): Child =
        children.firstOrNull { it.id == id && it.family === g.family } ?: notFound("자녀를 찾을 수 없어요")

    // ---- accounts, families, invitations, enrolment

    private fun pair(g: Guardian): JsonObject {
        val access = secret()
        val refresh = secret()
        tokens[access] = Token(g, null, now().plusSeconds(accessTtlSeconds))
        refreshTokens[refresh] = g
        return obj("access_token" to access, "refresh_token" to refresh, "expires_in" to accessTtlSeconds)
    }

    /** The e-mail, password and display name every registration carries, checked. */
    private fun account(b: JsonObject): Triple<String, String, String> {
        val email = b.str("email").trim().lowercase()
        val password = b.str("password")
        val name = b.str("display_name").trim()
        if (!email.contains('@') || email.length < 3) invalid("이메일 주소를 확인해 주세요")
        if (password.length < 8) invalid("비밀번호는 8자 이상이어야 해요")
        if (name.isEmpty()) invalid("보호자 이름이 비어 있어요")
        if (email in guardians) throw ApiFail(409, "CONFLICT", "이미 가입된 이메일이에요")
        return Triple(email, password, name)
    }

    private fun register(b: JsonObject): JsonObject {
        val (email, password, name) = account(b)
        val familyName = b.str("family_name").trim().ifEmpty { invalid("가족 이름이 비어 있어요") }
        val family = Family(nextId("family"), familyName, DEFAULT_TZ)
        return pair(Guardian(nextId("guardian"), family, email, password, name).also { guardians[email] = it })
    }

    private fun registerWithInvite(b: JsonObject): JsonObject {
        val (email, password, name) = account(b)
        val inv = invitation(b.str("code"), forChild = false)
        inv.used = true
        return pair(Guardian(nextId("guardian"), inv.family, email, password, name).also { guardians[email] = it })
    }

    private fun login(b: JsonObject): JsonObject {
        val g = guardians[b.str("email").trim().lowercase()]
        if (g == null || g.password != b.str("password")) unauthorized("이메일 또는 비밀번호가 맞지 않아요")
        return pair(g)
    }

    /** A refresh token is used once: it gives a new pair and stops working. */
    private fun refresh(b: JsonObject): JsonObject = pair(refreshTokens.remove(b.str("refresh_token")) ?: unauthorized("refresh token 이 유효하지 않아요"))

    private fun me(g: Guardian) = obj(
        "display_name" to g.displayName,
        "email" to g.email,
        "family" to obj("id" to g.family.id, "name" to g.family.name, "timezone" to g.family.timezone),
    )

    private fun newCode(): String =
        generateSequence { (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") }.first { it !in invitations }

    private fun guardianInvitation(g: Guardian): JsonObject {
        val inv = Invitation(newCode(), g.family, null, now().plus(GUARDIAN_CODE_TTL)).also { invitations[it.code] = it }
        return obj("code" to inv.code, "expires_at" to inv.expiresAt)
    }

    private fun childInvitation(g: Guardian, c: Call): JsonObject {
        val name = c.json.str("child_name").trim().ifEmpty { invalid("자녀 이름이 비어 있어요") }
        val inv = Invitation(newCode(), g.family, name, now().plus(CHILD_CODE_TTL)).also { invitations[it.code] = it }
        val qr = "hoho://enroll?server=${URLEncoder.encode(c.baseUrl, Charsets.UTF_8)}&code=${inv.code}"
        return obj("code" to inv.code, "child_name" to name, "expires_at" to inv.expiresAt, "qr_payload" to qr)
    }

    /** An unused, unexpired invitation of the wanted kind; spaces, dashes and case in [code] don't matter. */
    private fun invitation(code: String, forChild: Boolean): Invitation {
        val inv = invitations[code.uppercase().filter { it.isLetterOrDigit() }]?.takeIf { (it.childName != null) == forChild }
            ?: throw ApiFail(400, "CODE_INVALID", "초대 코드가 올바르지 않아요")
        if (inv.used || !now().isBefore(inv.expiresAt)) throw ApiFail(410, "CODE_EXPIRED", "초대 코드가 만료됐거나 이미 사용됐어요")
        return inv
    }

    /** Uses a child code: the family's child of that name (made if new) gets a new device with the default policy. */
    private fun enroll(b: JsonObject): JsonObject {
        val model = b.str("device_model")
        val os = b.str("os_version")
        val management = b.str("management_mode")
        if (management !in setOf("standard", "device_owner")) invalid("management_mode 는 standard 또는 device_owner 여야 해요")
        val inv = invitation(b.str("code"), forChild = true)
        inv.used = true
        val family = inv.family
        val child = children.firstOrNull { it.family === family && it.name == inv.childName }
            ?: Child(nextId("child"), family, inv.childName!!).also { children += it }
        val device = Device(nextId("device"), child, model, os, management, defaultPolicy(family.timezone), now())
        devices[device.id] = device
        val token = secret()
        tokens[token] = Token(null, device, null)
        return obj(
            "device_token" to token, "device_id" to device.id, "child_id" to child.id,
            "child_name" to child.name, "family_timezone" to family.timezone,
        )
    }

    /** Unlinks a device: it and its token are gone; its child stays. */
    private fun deleteDevice(d: Device) {
        devices.remove(d.id)
        tokens.values.removeIf { it.device === d }
    }

    // ---- children

    private fun summary(ch: Child): JsonObject {
        val d = devices.values.lastOrNull { it.child === ch } // the newest enrolled device
        val today = d?.today() ?: LocalDate.now(ZoneId.of(ch.family.timezone))
        val loc = d?.latest()
        return obj(
            "child_id" to ch.id,
            "name" to ch.name,
            "device" to d?.let {
                val online = it.lastSeen?.let { seen -> Duration.between(seen, now()).seconds < ONLINE_WITHIN_S } ?: false
                obj(
                    "device_id" to it.id, "device_model" to it.model, "os_version" to it.os,
                    "management_mode" to it.management, "last_seen_at" to it.lastSeen, "online" to online,
                )
            },
            "permissions" to d?.permissions,
            "battery_pct" to d?.battery,
            "today" to obj("local_date" to today, "used_seconds" to (d?.counted(today) ?: 0L), "budget_seconds" to d?.budgetSeconds(today)),
            "location" to loc?.let {
                obj(
                    "latitude" to it.lat, "longitude" to it.lon, "accuracy_m" to it.accuracy,
                    "measured_at" to it.measuredAt, "age_seconds" to it.age(), "stale" to it.stale(),
                )
            },
            "current_mode" to d?.mode,
            "lock_active" to (d?.lockActive ?: false),
            "pending_requests" to requests.count { it.child === ch && it.status == "pending" },
            "policy" to obj("version" to (d?.policyVersion ?: 0L), "applied_version" to (d?.appliedVersion ?: 0L)),
        )
    }

    // ---- policy

    private fun Device.policyJson() = obj(
        "device_id" to id, "version" to policyVersion, "updated_at" to policyUpdatedAt,
        "updated_by" to policyUpdatedBy, "payload" to policy,
    )

    /** Every change is a new version. */
    private fun Device.changePolicy(by: String, payload: JsonObject) {
        policy = payload
        policyVersion++
        policyUpdatedAt = now()
        policyUpdatedBy = by
    }

    /** Fields left out of the payload take the defaults, as the app reads a payload. */
    private fun putPolicy(g: Guardian, d: Device, b: JsonObject): JsonObject {
        val base = b.long("base_version")
        val payload = b.objAt("payload")
        payload.optLong("daily_budget_minutes")?.let { if (it < 0) invalid("daily_budget_minutes 는 0 이상이어야 해요") }
        if (base != d.policyVersion) throw ApiFail(409, "VERSION_CONFLICT", "정책이 그 사이 바뀌었어요 (현재 v${d.policyVersion})")
        d.changePolicy(g.id, JsonObject(defaultPolicy(d.child.family.timezone) + payload))
        return d.policyJson()
    }

    private fun Device.addGrant(pkg: String?, minutes: Int, by: String) {
        val grant = obj("id" to nextId("grant"), "package_name" to pkg, "extra_minutes" to minutes, "local_date" to today(), "until" to null)
        changePolicy(by, JsonObject(policy + ("temporary_grants" to JsonArray(grants() + grant))))
    }

    private fun Device.unlockToday(by: String) {
        val until = today().plusDays(1).atStartOfDay(zone).toInstant()
        changePolicy(by, JsonObject(policy + ("override" to obj("type" to "unlock_today", "until" to until))))
    }

    /** Today's budget as the device counts it: (daily budget + today's grants) minutes; null = no limit. */
    private fun Device.budgetSeconds(day: LocalDate): Long? {
        val daily = (policy["daily_budget_minutes"] as? JsonPrimitive)?.longOrNull ?: return null
        val extra = grants().filter { it.optStr("local_date") == day.toString() }.sumOf { it.optLong("extra_minutes") ?: 0L }
        return (daily + extra) * 60
    }

    private fun policyEvent(d: Device, b: JsonObject): JsonObject {
        val version = b.long("policy_version")
        val result = b.str("result")
        if (result != "applied" && result != "failed") invalid("result 는 applied 또는 failed 여야 해요")
        if (result == "applied") d.appliedVersion = maxOf(d.appliedVersion, version)
        return obj("id" to nextId("policy-event"))
    }

    // ---- heartbeat, commands

    private fun heartbeat(d: Device, b: JsonObject): JsonObject {
        val perms = b.objAt("permissions")
        val granted = PERMISSIONS.keys.associateWith { perms.bool(it) }
        val battery = b.optInt("battery_pct")
        val applied = b.long("applied_policy_version")
        val mode = b.optStr("current_mode")
        val lock = b.bool("lock_active")
        val t = now()
        val lost = d.permissions?.let { old -> PERMISSIONS.filterKeys { old.bool(it) && !granted.getValue(it) }.values }.orEmpty()
        if (lost.isNotEmpty()) notify(d.child, "permission_lost", "${d.child.name} 기기의 권한이 꺼졌어요", lost.joinToString(", "), d.id)
        d.permissions = obj(*granted.map { it.key to it.value }.toTypedArray(), "checked_at" to t)
        battery?.let { d.reportBattery(it) }
        d.appliedVersion = applied
        d.mode = mode
        d.lockActive = lock
        d.lastSeen = t
        return obj("server_time" to t, "policy_version" to d.policyVersion, "pending_commands" to d.commands.count { it.open })
    }

    /** A battery_low notification when the level drops to [LOW_BATTERY] or below. */
    private fun Device.reportBattery(pct: Int) {
        if (pct <= LOW_BATTERY && (battery ?: 100) > LOW_BATTERY) notify(child, "battery_low", "${child.name} 기기 배터리 부족", "배터리가 $pct% 남았어요", id)
        battery = pct
    }

    private fun Command.toJson() = obj(
        "command_id" to id, "device_id" to deviceId, "command_type" to type,
        "payload" to (if (minutes != null) obj("minutes" to minutes) else obj()),
        "status" to status, "policy_version" to policyVersion, "requested_at" to requestedAt,
        "delivered_at" to deliveredAt, "acknowledged_at" to acknowledgedAt, "result_reason" to reason,
    )

    private fun command(d: Device, id: String): Command = d.commands.firstOrNull { it.id == id } ?: notFound("명령을 찾을 수 없어요")

    /**
     * status=pending: the commands not yet acknowledged, oldest first; when the device itself asks,
     * they become delivered. Otherwise the newest [limit] (20 by default), or those of one status.
     */
    private fun listCommands(c: Call, d: Device): List<JsonObject> {
        val status = c.query["status"]
        if (status == "pending") {
            val open = d.commands.filter { it.open }
            if (token(c).device != null) open.filter { it.status == "requested" }.forEach { it.status = "delivered"; it.deliveredAt = now() }
            return open.map { it.toJson() }
        }
        val limit = c.query["limit"]?.let { it.toIntOrNull() ?: invalid("limit 은(는) 정수여야 해요") } ?: 20
        return d.commands.asReversed().filter { status == null || it.status == status }.take(limit.coerceAtLeast(0)).map { it.toJson() }
    }

    /**
     * A repeated client_request_id returns the command already made. add_minutes grants the
     * minutes for today at once (a new policy version the command names).
     */
    private fun postCommand(g: Guardian, d: Device, b: JsonObject): JsonObject {
        val type = b.str("command_type")
        if (type !in COMMAND_NAMES) invalid("알 수 없는 명령이에요: $type")
        val minutes = (b["payload"] as? JsonObject)?.optInt("minutes")
        val clientId = b.str("client_request_id")
        d.commands.firstOrNull { it.clientRequestId == clientId }?.let { return it.toJson() }
        if (minutes != null && minutes <= 0) invalid("minutes 는 1 이상이어야 해요")
        if (type == "add_minutes") d.addGrant(null, minutes ?: invalid("추가할 시간(minutes)이 필요해요"), g.id)
        val cmd = Command(nextId("command"), d.id, type, minutes, clientId, d.policyVersion, now())
        d.commands += cmd
        return cmd.toJson()
    }

    /** succeeded/failed end a command; a failure notifies the family. A repeated ack changes nothing. */
    private fun ack(d: Device, id: String, b: JsonObject): JsonObject {
        val cmd = command(d, id)
        val status = b.str("status")
        if (status != "succeeded" && status != "failed") invalid("status 는 succeeded 또는 failed 여야 해요")
        if (!cmd.open) return cmd.toJson()
        val t = now()
        cmd.deliveredAt = cmd.deliveredAt ?: t
        cmd.acknowledgedAt = t
        cmd.status = status
        cmd.reason = b.optStr("reason")
        if (status == "failed") {
            val why = cmd.reason?.let { " ($it)" }.orEmpty()
            notify(d.child, "command_failed", "${d.child.name} 기기 명령 실패", "${COMMAND_NAMES[cmd.type]} 명령을 실행하지 못했어요$why", cmd.id)
        } else if (cmd.type == "lock" || cmd.type == "unlock") {
            d.lockActive = cmd.type == "lock"
        }
        return cmd.toJson()
    }

    // ---- locations, geofences

    private fun Location.age(): Long = Duration.between(measuredAt, now()).seconds.coerceAtLeast(0)
    private fun Location.stale(): Boolean = age() > STALE_AFTER_S

    private fun postLocation(d: Device, b: JsonObject): JsonObject {
        val lat = b.dbl("latitude")
        val lon = b.dbl("longitude")
        val accuracy = b.dbl("accuracy_m")
        checkCoordinates(lat, lon)
        if (accuracy < 0) invalid("accuracy_m 는 0 이상이어야 해요")
        val loc = Location(lat, lon, accuracy, b.optInt("battery_pct"), b.instant("measured_at"), now())
        d.locations += loc
        loc.battery?.let { d.reportBattery(it) }
        if (loc !== d.latest()) return obj("geofence_events" to emptyList<Any>()) // an older fix changes no state
        val events = geofences.values.filter { it.child === d.child }.mapNotNull { crossing(it, loc) }
        return obj("geofence_events" to events)
    }

    /** Sets the fence's state from [loc]; entering or leaving an enabled fence is an event and a notification. */
    private fun crossing(f: Geofence, loc: Location): JsonObject? {
        val old = f.state
        f.state = stateAt(f, loc)
        val event = when {
            !f.enabled || f.state == old -> return null
            f.state == "inside" -> "enter"
            old == "inside" -> "exit"
            else -> return null
        }
        val body = if (event == "enter") "${f.label}에 들어왔어요" else "${f.label}에서 나갔어요"
        notify(f.child, "geofence_$event", "${f.child.name} · ${f.label}", body, f.id)
        return obj("geofence_id" to f.id, "label" to f.label, "event_type" to event)
    }

    private fun checkCoordinates(lat: Double, lon: Double) {
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) invalid("좌표가 범위를 벗어났어요")
    }

    private fun stateAt(f: Geofence, loc: Location) = if (distanceM(f.lat, f.lon, loc.lat, loc.lon) <= f.radius) "inside" else "outside"

    private fun latestLocation(d: Device): JsonObject {
        val l = d.latest() ?: notFound("아직 위치 기록이 없어요")
        return obj(
            "latitude" to l.lat, "longitude" to l.lon, "accuracy_m" to l.accuracy, "battery_pct" to l.battery,
            "measured_at" to l.measuredAt, "received_at" to l.receivedAt, "age_seconds" to l.age(), "stale" to l.stale(),
        )
    }

    /** With the history gone, the child's fences no longer know where the child is. */
    private fun deleteLocations(d: Device) {
        d.locations.clear()
        geofences.values.filter { it.child === d.child }.forEach { it.state = "unknown" }
    }

    private fun Geofence.toJson() = obj(
        "id" to id, "child_id" to child.id, "label" to label, "latitude" to lat, "longitude" to lon,
        "radius_m" to radius, "enabled" to enabled, "state" to state,
    )

    private fun geofenceList(g: Guardian, childId: String): List<JsonObject> {
        val child = familyChild(g, childId)
        return geofences.values.filter { it.child === child }.map { it.toJson() }
    }

    /** A new fence takes its state from the child's newest location, without a notification. */
    private fun createGeofence(g: Guardian, b: JsonObject): JsonObject {
        val child = familyChild(g, b.str("child_id"))
        val label = b.str("label").trim().ifEmpty { invalid("이름이 비어 있어요") }
        val lat = b.dbl("latitude")
        val lon = b.dbl("longitude")
        val radius = b.int("radius_m")
        checkCoordinates(lat, lon)
        if (radius <= 0) invalid("radius_m 는 1 이상이어야 해요")
        val fence = Geofence(nextId("geofence"), child, label, lat, lon, radius, b.optBool("enabled") ?: true)
        devices.values.filter { it.child === child }.mapNotNull { it.latest() }.maxByOrNull { it.measuredAt }
            ?.let { fence.state = stateAt(fence, it) }
        geofences[fence.id] = fence
        return fence.toJson()
    }

    private fun deleteGeofence(g: Guardian, id: String) {
        geofences[id]?.takeIf { it.child.family === g.family } ?: notFound("안전구역을 찾을 수 없어요")
        geofences.remove(id)
    }

    // ---- apps, usage

    private fun App.toJson() = obj("package_name" to pkg, "display_name" to name, "category" to category, "last_seen_at" to lastSeen)

    /** The list sent replaces the device's list. */
    private fun putApps(d: Device, b: JsonObject): JsonObject {
        val t = now()
        d.apps = b.objects("apps").map { App(it.str("package_name"), it.str("display_name"), it.optStr("category") ?: "other", t) }
        return obj("count" to d.apps.size)
    }

    /** Each item replaces that app's total for the day. */
    private fun usageBatch(d: Device, b: JsonObject): JsonObject {
        val date = parseDate(b.str("local_date"), "local_date")
        val items = b.objects("items").map { Triple(it.str("package_name"), it.str("display_name"), it.long("seconds_used")) }
        if (items.any { it.third < 0 }) invalid("seconds_used 는 0 이상이어야 해요")
        val day = d.usage.getOrPut(date) { LinkedHashMap() }
        items.forEach { (pkg, name, seconds) -> day[pkg] = Used(name, seconds) }
        return obj("upserted" to items.size)
    }

    /** The policy's app_categories first, then the category the device reported. */
    private fun Device.category(pkg: String): String =
        ((policy["app_categories"] as? JsonObject)?.get(pkg) as? JsonPrimitive)?.contentOrNull
            ?: apps.firstOrNull { it.pkg == pkg }?.category ?: "other"

    private fun Device.total(day: LocalDate): Long? = usage[day]?.values?.sumOf { it.seconds }

    /** Seconds that count against the budget: all but exempt and essential apps. */
    private fun Device.counted(day: LocalDate): Long {
        val free = policy.strings("exempt_apps").toSet() + policy.strings("essential_apps")
        return usage[day].orEmpty().filterKeys { it !in free }.values.sumOf { it.seconds }
    }

    private fun usage(d: Device, date: String?): JsonObject {
        val day = date?.let { parseDate(it, "date") } ?: d.today()
        val rows = d.usage[day].orEmpty()
        val lastWeek = (1L..7L).mapNotNull { d.total(day.minusDays(it)) } // the days that have data
        return obj(
            "local_date" to day,
            "total_seconds" to (d.total(day) ?: 0L),
            "counted_seconds" to d.counted(day),
            "items" to rows.entries.sortedByDescending { it.value.seconds }.map { (pkg, u) ->
                obj("package_name" to pkg, "display_name" to u.name, "category" to d.category(pkg), "seconds_used" to u.seconds)
            },
            "by_category" to rows.entries.groupBy({ d.category(it.key) }, { it.value.seconds }).mapValues { it.value.sum() },
            "yesterday_total_seconds" to d.total(day.minusDays(1)),
            "last_week_avg_seconds" to lastWeek.takeIf { it.isNotEmpty() }?.let { it.sum() / it.size },
            "week" to (6L downTo 0L).map { day.minusDays(it) }.map { obj("local_date" to it, "total_seconds" to (d.total(it) ?: 0L)) },
        )
    }

    // ---- extension requests, notifications

    private fun ExtRequest.toJson() = obj(
        "id" to id, "child_id" to child.id, "child_name" to child.name, "app_package" to appPackage,
        "app_display_name" to appName, "requested_minutes" to minutes, "reason" to reason, "status" to status,
        "decision" to decision, "granted_minutes" to granted, "policy_version" to policyVersion, "created_at" to createdAt,
    )

    private fun createRequest(d: Device, b: JsonObject): JsonObject {
        val minutes = b.int("requested_minutes")
        if (minutes <= 0) invalid("requested_minutes 는 1 이상이어야 해요")
        val pkg = b.optStr("app_package")?.takeIf { it.isNotBlank() }
        val appName = pkg?.let { p -> d.apps.firstOrNull { it.pkg == p }?.name ?: d.usage.values.firstNotNullOfOrNull { it[p]?.name } }
        val r = ExtRequest(nextId("request"), d.child, d, pkg, appName, minutes, b.optStr("reason")?.trim()?.ifEmpty { null }, now())
        requests += r
        val why = r.reason?.let { " · $it" }.orEmpty()
        notify(d.child, "extension_request", "${d.child.name}의 시간 연장 요청", "${appName ?: pkg ?: "전체 시간"} ${minutes}분$why", r.id)
        return r.toJson()
    }

    /** Newest first; all of them when no status is asked for. */
    private fun listRequests(g: Guardian, status: String?): List<JsonObject> =
        requests.asReversed().filter { it.child.family === g.family && (status == null || it.status == status) }.map { it.toJson() }

    /** approve_10/30 grant minutes for today, unlock_today lifts today's limits; both raise the policy version. */
    private fun decide(g: Guardian, id: String, b: JsonObject): JsonObject {
        val r = requests.firstOrNull { it.id == id && it.child.family === g.family } ?: notFound("요청을 찾을 수 없어요")
        val decision = b.str("decision")
        val extra = when (decision) {
            "approve_10" -> 10
            "approve_30" -> 30
            "unlock_today", "deny" -> null
            else -> invalid("알 수 없는 결정이에요: $decision")
        }
        if (r.status != "pending") throw ApiFail(409, "CONFLICT", "이미 처리된 요청이에요")
        r.decision = decision
        r.status = if (decision == "deny") "denied" else "approved"
        r.granted = extra
        val d = devices[r.device.id] // gone when the device was unlinked: nothing left to change
        if (d != null && decision != "deny") {
            if (extra != null) d.addGrant(r.appPackage, extra, g.id) else d.unlockToday(g.id)
            r.policyVersion = d.policyVersion
        }
        return r.toJson()
    }

    private fun notify(child: Child, type: String, title: String, body: String, refId: String?) {
        notifications += Notification(nextId("notification"), type, child, title, body, refId, now())
    }

    private fun notificationList(g: Guardian, limit: String?): List<JsonObject> {
        val n = limit?.let { it.toIntOrNull() ?: invalid("limit 은(는) 정수여야 해요") } ?: 50
        return notifications.asReversed().filter { it.child.family === g.family }.take(n.coerceAtLeast(0)).map {
            obj(
                "id" to it.id, "type" to it.type, "child_id" to it.child.id, "title" to it.title, "body" to it.body,
                "ref_id" to it.refId, "created_at" to it.createdAt, "read" to it.read,
            )
        }
    }

    private fun markRead(g: Guardian, id: String) {
        val n = notifications.firstOrNull { it.id == id && it.child.family === g.family } ?: notFound("알림을 찾을 수 없어요")
        n.read = true
    }

    // ---- small things

    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    private fun nextId(prefix: String) = "$prefix-${++seq}"
    private fun secret(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun parseDate(s: String, field: String): LocalDate =
        runCatching { LocalDate.parse(s) }.getOrElse { invalid("$field 는 YYYY-MM-DD 날짜여야 해요") }

    private companion object {
        const val DEFAULT_TZ = "Asia/Seoul"
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no 0/O, 1/I
        val CHILD_CODE_TTL: Duration = Duration.ofMinutes(10)
        val GUARDIAN_CODE_TTL: Duration = Duration.ofDays(1)
        const val ONLINE_WITHIN_S = 300L // last heartbeat within 5 minutes
        const val STALE_AFTER_S = 900L // location measured more than 15 minutes ago
        const val LOW_BATTERY = 15
        const val YOUTUBE = "com.google.android.youtube"
        val PERMISSIONS = mapOf(
            "usage_access" to "사용정보 접근", "location_foreground" to "위치", "location_background" to "백그라운드 위치",
            "notification" to "알림", "device_owner" to "기기 관리",
        )
        val COMMAND_NAMES = mapOf("lock" to "잠금", "unlock" to "잠금 해제", "add_minutes" to "시간 추가", "refresh_location" to "위치 새로고침")

        /** A new device's policy: the defaults of core/api/PolicyPayload.kt, in the family's timezone. */
        fun defaultPolicy(timezone: String): JsonObject = obj(
            "timezone" to timezone,
            "daily_budget_minutes" to 180,
            "app_limits" to listOf(obj("package_name" to YOUTUBE, "minutes" to 40)),
            "category_limits" to listOf(obj("category" to "game", "minutes" to 60)),
            "blocked_apps" to emptyList<String>(),
            "exempt_apps" to emptyList<String>(),
            "essential_apps" to listOf(
                "com.android.dialer", "com.google.android.dialer", "com.samsung.android.dialer", "com.android.phone",
                "com.android.emergency", "com.android.settings", "app.hoho.child",
            ),
            "app_categories" to mapOf(YOUTUBE to "video"),
            "schedule" to listOf(
                obj("id" to "school", "mode" to "school", "days" to listOf(1, 2, 3, 4, 5), "start" to "08:00", "end" to "16:00"),
                obj("id" to "sleep", "mode" to "sleep", "days" to (1..7).toList(), "start" to "21:30", "end" to "07:00"),
            ),
            "temporary_grants" to emptyList<Any>(),
            "override" to null,
            "warning_minutes" to listOf(10, 5, 1),
        )

        fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            return 2 * 6_371_000.0 * asin(sqrt(a))
        }
    }
}
