package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in guardian and their family.
 */
@Serializable
data class MeResponse(
    @SerialName("display_name") val displayName: String,
    val email: String,
    val family: FamilyInfo,
)
