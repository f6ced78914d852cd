/*
 * Serializable invitation code plus its expiry, kept as the unparsed expires_at string.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuardianInvitation(
    val code: String,
    @SerialName("expires_at")
    val expiresAt: String,
)
