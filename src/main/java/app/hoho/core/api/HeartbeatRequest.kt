package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only fcmToken has a default, so every other field must be passed when building and must be
 * present when decoding.
 */
@Serializable
data class HeartbeatRequest(
    @SerialName("battery_pct") val batteryPct: Int?,
    val permissions: DevicePermissions,
    @SerialName("applied_policy_version") val appliedPolicyVersion: Long,
    @SerialName("current_mode") val currentMode: String?,
    @SerialName("lock_active") val lockActive: Boolean,
    // Optional: null by default, and not encoded while it keeps its default value
    // (unless encodeDefaults is enabled).
    @SerialName("fcm_token") val fcmToken: String? = null,
)
