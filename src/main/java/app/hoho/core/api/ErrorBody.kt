package app.hoho.core.api

import kotlinx.serialization.Serializable

/** Envelope payload for a server-side error — the `{"error": {...}}` wrapper. */
@Serializable
data class ErrorBody(val error: ErrorDetail)
