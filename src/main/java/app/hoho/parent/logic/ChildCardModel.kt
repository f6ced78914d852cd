/*
 * Turns one ChildSummary from the API into a ChildCardModel whose display strings are all built in
 * advance, so the card view only reads fields. buildChildCardModel first derives a connection
 * state from the device and then uses it to choose the status text, subtitle, location line and
 * badges. Along the way it calls the helpers for permission labels, management mode, hour:minute
 * formatting and accuracy. effectiveManagementMode feeds both the online subtitle and the
 * Unsupported badge, so both read a device_owner report as standard when the owner permission is
 * reported off. The current time and zone are parameters, so the relative times can be reproduced
 * for any given instant.
 */
package app.hoho.parent.logic

import app.hoho.core.api.ChildSummary
import app.hoho.core.api.PermissionStatus
import app.hoho.core.util.formatDurationKo
import app.hoho.core.util.formatRelativeKo
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * 자녀 카드 1장을 그리기 위한 순수 모델. 표시할 텍스트는 모두 여기서 한국어로
 * 미리 만들어 둔다.
 */
data class ChildCardModel(
    val childId: String,
    val deviceId: String?,
    val name: String,
    val initial: String,
    val subtitle: String,
    val connection: ConnectionState,
    val statusText: String,
    val usedSeconds: Long,
    val budgetSeconds: Long?,
    val remainingSeconds: Long?,
    val ringUsedText: String,
    val ringBudgetText: String,
    val remainingText: String,
    val batteryText: String,
    val mode: String?,
    val location: LocationLine,
    val badges: List<CardBadge>,
    /** 온라인이 아닐 때(오프라인·기기 없음) 간단히 표시. */
    val compact: Boolean,
    val lockActive: Boolean,
) {
    /**
     * Commands need a target device, so a child with no linked device gets false.
     */
    val canSendCommands: Boolean get() = deviceId != null
}

/** 권한 부족 → 한국어 배지 문구. 사용정보 / 위치 / 알림 순. */
fun lostPermissionLabels(p: PermissionStatus?): List<String> = buildList {
    // A null status yields an empty list, so no permission labels are shown at all.
    if (p == null) return@buildList
    if (!p.usageAccess) add("사용정보 접근 권한 꺼짐")
    if (!p.locationForeground) add("위치 권한 꺼짐")
    if (!p.notification) add("알림 권한 꺼짐")
}

/**
 * 포그라운드 위치는 켜져 있지만 백그라운드 위치가 없는 경우의 안내 문구.
 * 해당하지 않으면 null.
 */
fun backgroundLocationNote(p: PermissionStatus?): String? =
    if (p != null && p.locationForeground && !p.locationBackground) {
        "백그라운드 위치는 허용하지 않았어요(선택 항목). 자녀 폰에서 호호가 실행 중일 때만 위치가 갱신될 수 있어요."
    } else {
        null
    }

/** 관리 모드 → 한국어. `device_owner` 가 아니면 "일반 모드". */
fun managementModeLabel(mode: String?): String =
    if (mode == "device_owner") "기기 관리 모드" else "일반 모드"

/**
 * 기기가 보고한 관리 모드. `device_owner` 라도 권한 보고에서 기기 소유자 권한이
 * 꺼져 있으면 `standard` 로 본다.
 */
fun effectiveManagementMode(child: ChildSummary): String? {
    val m = child.device?.managementMode ?: return null
    // Only an explicit false demotes device_owner; null permissions or a null deviceOwner keep the
    // reported mode. For example, device_owner with deviceOwner false becomes "standard", which
    // later adds the Unsupported badge.
    return if (m == "device_owner" && child.permissions?.deviceOwner == false) "standard" else m
}

/** 사용/제한 시간을 시:분 링·메트릭용 "4:38" 형식으로. 음수는 0:00 으로 내림. */
fun formatHourMinute(seconds: Long): String {
    val clamped = seconds.coerceAtLeast(0L)
    val minutes = clamped / 60
    // 16680 seconds gives 278 minutes, shown as "4:38". 59 seconds gives "0:00" because partial
    // minutes are dropped.
    return "${minutes / 60}:${(minutes % 60).toString().padStart(2, '0')}"
}

/** 위치 정확도(미터)를 "±25m" 형식으로. */
fun formatAccuracy(meters: Double): String = "±${meters.roundToInt()}m"

fun buildChildCardModel(
    child: ChildSummary,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
    insideGeofenceLabel: String? = null,
): ChildCardModel {
    val device = child.device
    // The null check comes first, so device is smart-cast to non-null in the online branch.
    val connection = when {
        device == null -> ConnectionState.NoDevice
        device.online -> ConnectionState.Online
        else -> ConnectionState.Offline
    }
    val lastSeen = formatRelativeKo(device?.lastSeenAt, now, zone)
    val statusText = when (connection) {
        ConnectionState.NoDevice -> "기기 미연결"
        // When online with no known last-seen time, a "just now" label is used instead; the
        // offline case drops the suffix.
        ConnectionState.Online -> "온라인 · ${lastSeen ?: "방금"}"
        ConnectionState.Offline ->
            if (lastSeen != null) "오프라인 · $lastSeen" else "오프라인"
    }

    val used = child.today.usedSeconds
    val budget = child.today.budgetSeconds
    // Remaining is clamped at zero, so a budget of 3600 with 4000 used gives 0. A null budget
    // means no limit, and remaining stays null.
    val remaining = budget?.let { (it - used).coerceAtLeast(0) }

    val subtitle = when (connection) {
        ConnectionState.NoDevice -> "연결된 기기가 없어요"
        // The !! holds because Online is only chosen when device is non-null.
        ConnectionState.Online -> "${device!!.deviceModel} · ${managementModeLabel(effectiveManagementMode(child))}"
        ConnectionState.Offline -> if (budget != null) {
            "${formatDurationKo(used)} 사용 / ${formatDurationKo(budget)}"
        } else {
            "${formatDurationKo(used)} 사용 · 제한 없음"
        }
    }

    val loc = child.location
    // A geofence label, when given, replaces the generic current-location prefix in the fresh
    // line.
    val location = when {
        // When there is no location record, the message depends on whether any device is linked.
        loc == null -> LocationLine.Unknown(if (device == null) "위치 정보 없음" else "아직 위치 기록이 없어요")
        // If the relative formatter returns null, this falls back to whole minutes from
        // ageSeconds; 150 seconds shows as 2 minutes.
        loc.stale -> LocationLine.Stale(
            "현재 위치 확인 불가 · 마지막 ${formatRelativeKo(loc.measuredAt, now, zone) ?: "${loc.ageSeconds / 60}분 전"}",
        )
        else -> LocationLine.Fresh(
            "${insideGeofenceLabel?.let { "$it 안전구역" } ?: "현재 위치"} · ${formatRelativeKo(loc.measuredAt, now, zone) ?: "방금"}",
            formatAccuracy(loc.accuracyM),
        )
    }

    val badges = buildList {
        // A child without a linked device gets no badges at all, even when permissions or a lock
        // are reported.
        if (device == null) return@buildList
        lostPermissionLabels(child.permissions).forEach {
            add(CardBadge(CardBadgeKind.PermissionLost, it))
        }
        if (effectiveManagementMode(child) == "standard") {
            add(CardBadge(CardBadgeKind.Unsupported, "강제 차단 미지원 기기"))
        }
        // The badge stays while the version applied on the device is behind the policy version.
        if (child.policy.appliedVersion < child.policy.version) {
            add(CardBadge(CardBadgeKind.PolicyPending, "정책 v${child.policy.version} 적용 대기"))
        }
        if (child.lockActive) {
            add(CardBadge(CardBadgeKind.Locked, "지금 제한 중"))
        }
    }

    // The initial is the first character of the trimmed name, or "?" for a blank name. compact is
    // true for both Offline and NoDevice.
    return ChildCardModel(
        childId = child.childId,
        deviceId = device?.deviceId,
        name = child.name,
        initial = child.name.trim().take(1).ifEmpty { "?" },
        subtitle = subtitle,
        connection = connection,
        statusText = statusText,
        usedSeconds = used,
        budgetSeconds = budget,
        remainingSeconds = remaining,
        ringUsedText = formatHourMinute(used),
        ringBudgetText = if (budget != null) "/ ${formatDurationKo(budget)}" else "제한 없음",
        remainingText = if (remaining != null) formatDurationKo(remaining, true) else "제한 없음",
        batteryText = child.batteryPct?.let { "${it}%" } ?: "-",
        mode = child.currentMode,
        location = location,
        badges = badges,
        compact = connection != ConnectionState.Online,
        lockActive = child.lockActive,
    )
}

/** 대기 요청 총합. 모든 자녀의 pendingRequests 를 합산. */
fun pendingRequestCount(children: List<ChildSummary>): Int = children.sumOf { it.pendingRequests }
