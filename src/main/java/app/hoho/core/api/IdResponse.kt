/*
 * Serializable body that carries only the id string returned by postPolicyEvent.
 */
package app.hoho.core.api

import kotlinx.serialization.Serializable

@Serializable
data class IdResponse(val id: String)
