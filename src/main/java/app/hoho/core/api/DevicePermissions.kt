/*
 * Serializable permission flags for a device, keyed by snake_case JSON names.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No flag has a default, so decoding fails unless all five keys are present.
 */
@Serializable
data class DevicePermissions(
    @SerialName("usage_access") val usageAccess: Boolean,
    @SerialName("location_foreground") val locationForeground: Boolean,
    @SerialName("location_background") val locationBackground: Boolean,
    val notification: Boolean,
    @SerialName("device_owner") val deviceOwner: Boolean,
)
