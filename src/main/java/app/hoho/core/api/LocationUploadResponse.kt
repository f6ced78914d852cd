package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The geofence crossings the uploaded location caused; absent means none.
 */
@Serializable
data class LocationUploadResponse(
    @SerialName("geofence_events") val geofenceEvents: List<GeofenceEvent> = emptyList(),
)
