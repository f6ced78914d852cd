/*
 * Carries one location fix with its accuracy, measurement time, age in seconds and a stale flag as
 * a serializable record.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocationSummary(
    val latitude: Double,
    val longitude: Double,
    @SerialName("accuracy_m") val accuracyM: Double,
    @SerialName("measured_at") val measuredAt: String,
    @SerialName("age_seconds") val ageSeconds: Long,
    val stale: Boolean,
)
