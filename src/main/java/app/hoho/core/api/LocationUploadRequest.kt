/*
 * Serializable payload for one location fix, with position, accuracy and measurement time.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * batteryPct defaults to null, so it can be left out when building a request.
 */
@Serializable
data class LocationUploadRequest(
    val latitude: Double,
    val longitude: Double,
    @SerialName("accuracy_m") val accuracyM: Double,
    @SerialName("battery_pct") val batteryPct: Int? = null,
    @SerialName("measured_at") val measuredAt: String,
)
