/*
 * Serializable usage summary for one local date, read from snake_case JSON; used_seconds is
 * required, while budget_seconds may be absent and then defaults to null.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TodaySummary(
    @SerialName("local_date") val localDate: String,
    @SerialName("used_seconds") val usedSeconds: Long,
    @SerialName("budget_seconds") val budgetSeconds: Long? = null,
)
