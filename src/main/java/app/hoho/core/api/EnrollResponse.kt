package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is required; SessionStore.saveEnrollment keeps them all.
 */
@Serializable
data class EnrollResponse(
    @SerialName("device_token") val deviceToken: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("child_id") val childId: String,
    @SerialName("child_name") val childName: String,
    @SerialName("family_timezone") val familyTimezone: String,
)
