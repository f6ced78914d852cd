/*
 * Credentials body, serialised as JSON with keys email and password.
 */
package app.hoho.core.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
