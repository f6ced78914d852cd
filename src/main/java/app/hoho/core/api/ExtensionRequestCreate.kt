/*
 * Serializable request body for extra minutes, with an optional app package and reason that are
 * left out or null by default.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExtensionRequestCreate(
    @SerialName("app_package")
    val appPackage: String? = null,
    @SerialName("requested_minutes")
    val requestedMinutes: Int,
    val reason: String? = null,
)
