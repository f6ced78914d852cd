/*
 * Holds a child invitation for kotlinx.serialization, which maps the snake_case keys child_name,
 * expires_at and qr_payload onto the camelCase properties.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChildInvitation(
    val code: String,
    @SerialName("child_name") val childName: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("qr_payload") val qrPayload: String
)
