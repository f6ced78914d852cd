/*
 * Serializable per-day total in seconds, read from the snake_case JSON keys local_date and
 * total_seconds.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DayTotal(
    @SerialName("local_date") val localDate: String,
    @SerialName("total_seconds") val totalSeconds: Long,
)
