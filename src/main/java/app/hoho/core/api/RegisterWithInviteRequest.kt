package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Registers a guardian into the family of a guardian invitation code.
 */
@Serializable
data class RegisterWithInviteRequest(
    val email: String,
    val password: String,
    @SerialName("display_name") val displayName: String,
    val code: String,
)
