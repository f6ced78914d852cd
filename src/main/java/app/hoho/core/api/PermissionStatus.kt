package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 5종 권한 부여 여부. true = 허용됨.
 */
@Serializable
data class PermissionStatus(
    @SerialName("usage_access") val usageAccess: Boolean,
    @SerialName("location_foreground") val locationForeground: Boolean,
    @SerialName("location_background") val locationBackground: Boolean,
    @SerialName("notification") val notification: Boolean,
    @SerialName("device_owner") val deviceOwner: Boolean,
    @SerialName("checked_at") val checkedAt: String? = null,
)
