/*
 * Serializable record pairing a type string with an until string.
 */
package app.hoho.core.api

import kotlinx.serialization.Serializable

@Serializable
data class PolicyOverride(val type: String, val until: String)
