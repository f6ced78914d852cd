/*
 * Carries a result for one policy version under the key policy_version, and reason defaults to
 * null.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PolicyEventRequest(
    @SerialName("policy_version") val policyVersion: Long,
    val result: String,
    val reason: String? = null,
)
