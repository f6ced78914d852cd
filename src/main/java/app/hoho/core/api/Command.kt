/*
 * Describes a command for a device as it is exchanged in JSON, mapping each snake_case key to a
 * Kotlin property.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with a null default may be absent from the input, but the five without one must be
 * present or decoding fails; timestamps stay unparsed strings.
 */
@Serializable
data class Command(
    @SerialName("command_id") val commandId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("command_type") val commandType: String,
    @SerialName("payload") val payload: CommandPayload? = null,
    @SerialName("status") val status: String,
    @SerialName("policy_version") val policyVersion: Long? = null,
    @SerialName("requested_at") val requestedAt: String,
    @SerialName("delivered_at") val deliveredAt: String? = null,
    @SerialName("acknowledged_at") val acknowledgedAt: String? = null,
    @SerialName("result_reason") val resultReason: String? = null,
)
