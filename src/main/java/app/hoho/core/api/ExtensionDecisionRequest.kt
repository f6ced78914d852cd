package app.hoho.core.api

import kotlinx.serialization.Serializable

/** Request body carrying an extension decision. */
@Serializable
data class ExtensionDecisionRequest(
    val decision: String,
)
