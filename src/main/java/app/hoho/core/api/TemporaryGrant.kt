/*
 * Serializable record of extra minutes granted for a local date, read from snake_case JSON keys;
 * packageName and until may be absent and then default to null.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TemporaryGrant(
    val id: String,
    @SerialName("package_name") val packageName: String? = null,
    @SerialName("extra_minutes") val extraMinutes: Int,
    @SerialName("local_date") val localDate: String,
    val until: String? = null,
)
