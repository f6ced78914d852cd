package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A null appPackage asks for more time overall. decision, grantedMinutes and policyVersion stay
 * null until the request is decided (policyVersion only when a grant changed the policy).
 */
@Serializable
data class ExtensionRequest(
    val id: String,
    @SerialName("child_id") val childId: String,
    @SerialName("child_name") val childName: String,
    @SerialName("app_package") val appPackage: String? = null,
    @SerialName("app_display_name") val appDisplayName: String? = null,
    @SerialName("requested_minutes") val requestedMinutes: Int,
    val reason: String? = null,
    val status: String,
    val decision: String? = null,
    @SerialName("granted_minutes") val grantedMinutes: Int? = null,
    @SerialName("policy_version") val policyVersion: Long? = null,
    @SerialName("created_at") val createdAt: String,
)
