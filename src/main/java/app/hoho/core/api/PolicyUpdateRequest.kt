/*
 * Serializable request pairing a PolicyPayload with a base version, written under the JSON key
 * base_version.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PolicyUpdateRequest(
    @SerialName("base_version") val baseVersion: Long,
    val payload: PolicyPayload,
)
