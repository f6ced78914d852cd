/*
 * Describes one day's usage as decoded from JSON, with snake_case keys mapped onto camelCase
 * properties.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing items, by_category or week key decodes as an empty collection. A missing yesterday or
 * last-week figure decodes as null, which keeps it distinct from zero.
 */
@Serializable
data class UsageResponse(
    @SerialName("local_date") val localDate: String,
    @SerialName("total_seconds") val totalSeconds: Long,
    @SerialName("counted_seconds") val countedSeconds: Long,
    val items: List<UsageItem> = emptyList(),
    @SerialName("by_category") val byCategory: Map<String, Long> = emptyMap(),
    @SerialName("yesterday_total_seconds") val yesterdayTotalSeconds: Long? = null,
    @SerialName("last_week_avg_seconds") val lastWeekAvgSeconds: Long? = null,
    val week: List<DayTotal> = emptyList(),
)
