/*
 * Serializable minutes limit for one package, serialized under the package_name name.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppLimit(
    @SerialName("package_name") val packageName: String,
    val minutes: Int,
)
