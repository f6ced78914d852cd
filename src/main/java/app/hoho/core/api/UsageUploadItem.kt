/*
 * Serializable per-app usage record whose Kotlin property names map to the snake_case JSON keys
 * shown.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UsageUploadItem(
    @SerialName("package_name") val packageName: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("seconds_used") val secondsUsed: Long,
)
