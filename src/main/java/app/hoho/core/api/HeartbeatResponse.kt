/*
 * Holds a heartbeat reply, with kotlinx.serialization mapping snake_case JSON keys to these
 * properties.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any of the three keys is missing.
 */
@Serializable
data class HeartbeatResponse(
    @SerialName("server_time") val serverTime: String,
    @SerialName("policy_version") val policyVersion: Long,
    @SerialName("pending_commands") val pendingCommands: Int,
)
