/*
 * Serializable geofence event record; JSON keys geofence_id and event_type map to camelCase
 * properties.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GeofenceEvent(
    @SerialName("geofence_id")
    val geofenceId: String,
    val label: String,
    @SerialName("event_type")
    val eventType: String,
)
