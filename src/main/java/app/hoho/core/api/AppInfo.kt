/*
 * Serializable app record keyed by package name; category defaults to "other", AppCategory.OTHER's
 * wire value.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    @SerialName("package_name") val packageName: String,
    @SerialName("display_name") val displayName: String,
    val category: String = "other",
)
