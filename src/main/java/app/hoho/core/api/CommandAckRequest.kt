/*
 * Serializable acknowledgement body with a status string and optional reason.
 */
package app.hoho.core.api

import kotlinx.serialization.Serializable

@Serializable
data class CommandAckRequest(
    val status: String,
    val reason: String? = null
)
