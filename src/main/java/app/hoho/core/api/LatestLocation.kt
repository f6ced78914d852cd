/*
 * Models one location report decoded from JSON by kotlinx.serialization, with snake_case keys
 * mapped onto camelCase properties.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only battery_pct may be absent from the input, in which case it decodes to null; the timestamps
 * stay plain strings.
 */
@Serializable
data class LatestLocation(
    val latitude: Double,
    val longitude: Double,
    @SerialName("accuracy_m") val accuracyM: Double,
    @SerialName("battery_pct") val batteryPct: Int? = null,
    @SerialName("measured_at") val measuredAt: String,
    @SerialName("received_at") val receivedAt: String,
    @SerialName("age_seconds") val ageSeconds: Long,
    val stale: Boolean,
)
