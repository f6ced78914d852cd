package app.hoho.core.api

import kotlinx.serialization.Serializable

/** A structured server-side error. */
@Serializable
data class ErrorDetail(
    val code: String,
    val message: String = "",
)
