/*
 * Models one notification decoded with kotlinx.serialization, mapping snake_case keys to camelCase
 * fields; a missing child_id, ref_id or read falls back to null or false.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationItem(
    val id: String,
    val type: String,
    @SerialName("child_id") val childId: String? = null,
    val title: String,
    val body: String,
    @SerialName("ref_id") val refId: String? = null,
    @SerialName("created_at") val createdAt: String,
    val read: Boolean = false,
)
