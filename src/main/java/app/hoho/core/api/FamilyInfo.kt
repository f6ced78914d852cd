/*
 * Serializable family record with an id, name and timezone, none of which has a default.
 */
package app.hoho.core.api

import kotlinx.serialization.Serializable

@Serializable
data class FamilyInfo(
    val id: String,
    val name: String,
    val timezone: String,
)
