/*
 * Holds one child's status snapshot, decoded with kotlinx.serialization from JSON that uses
 * snake_case keys for the multi-word fields.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only today and policy lack defaults, so decoding fails if they are absent; a missing lock_active
 * reads as false and pending_requests as zero.
 */
@Serializable
data class ChildSummary(
    @SerialName("child_id") val childId: String,
    val name: String,
    val device: DeviceInfo? = null,
    val permissions: PermissionStatus? = null,
    @SerialName("battery_pct") val batteryPct: Int? = null,
    val today: TodaySummary,
    val location: LocationSummary? = null,
    @SerialName("current_mode") val currentMode: String? = null,
    @SerialName("lock_active") val lockActive: Boolean = false,
    @SerialName("pending_requests") val pendingRequests: Int = 0,
    val policy: PolicyVersionInfo,
)
