/*
 * Serializable device record that maps snake_case JSON keys onto Kotlin properties.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the last_seen_at or online key is missing, decoding falls back to the defaults, null and
 * false.
 */
@Serializable
data class DeviceInfo(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("management_mode") val managementMode: String,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    val online: Boolean = false,
)
