/*
 * Kotlinx-serializable geofence record; childId and radiusM map to the JSON keys child_id and
 * radius_m.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding JSON that lacks enabled or state gives true and "unknown".
 */
@Serializable
data class Geofence(
    val id: String,
    @SerialName("child_id") val childId: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    @SerialName("radius_m") val radiusM: Int,
    val enabled: Boolean = true,
    val state: String = "unknown",
)
