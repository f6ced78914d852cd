/*
 * Carries only a child name, which kotlinx.serialization writes and reads under the key
 * child_name.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChildInvitationRequest(
    @SerialName("child_name") val childName: String
)
