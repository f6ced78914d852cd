/*
 * Describes how many seconds one app was used, as a serializable record.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys map onto these fields, and a missing category decodes as "other".
 */
@Serializable
data class UsageItem(
    @SerialName("package_name") val packageName: String,
    @SerialName("display_name") val displayName: String,
    val category: String = "other",
    @SerialName("seconds_used") val secondsUsed: Long,
)
