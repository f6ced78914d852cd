/*
 * Kotlinx-serializable body for creating a geofence: the Geofence fields minus id and state.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If enabled is not passed, it is true.
 */
@Serializable
data class GeofenceCreateRequest(
    @SerialName("child_id") val childId: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    @SerialName("radius_m") val radiusM: Int,
    val enabled: Boolean = true,
)
