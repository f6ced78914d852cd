package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-app usage totals of one local day; each item replaces that app's total for the day.
 */
@Serializable
data class UsageBatchRequest(
    @SerialName("local_date") val localDate: String,
    val items: List<UsageUploadItem>,
)
