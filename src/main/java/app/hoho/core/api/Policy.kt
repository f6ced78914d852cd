/*
 * Decodes a device's versioned policy from snake_case JSON keys, and a missing updated_by field
 * becomes null.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Policy(
    @SerialName("device_id") val deviceId: String,
    val version: Long,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("updated_by") val updatedBy: String? = null,
    val payload: PolicyPayload,
)
