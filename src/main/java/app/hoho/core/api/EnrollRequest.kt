package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sent by the child device with a child invitation code; management_mode is a Wire.MANAGEMENT_* value.
 */
@Serializable
data class EnrollRequest(
    val code: String,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("management_mode") val managementMode: String,
)
