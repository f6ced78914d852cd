/*
 * Turns any exception from a HohoApi call into an ApiError value, so callers branch on a code
 * string and an optional HTTP status rather than on exception types.
 */
package app.hoho.core.api

import java.io.IOException
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

/**
 * A failed API call. [code] is the server's error code (e.g. "VERSION_CONFLICT"), or
 * "NETWORK_ERROR" / "PARSE_ERROR" / "UNKNOWN" for failures on this side; [httpStatus] is null
 * when no HTTP response came back.
 */
data class ApiError(
    val code: String,
    val message: String = "",
    val httpStatus: Int? = null,
    val isNetwork: Boolean = false,
) {
    val isUnauthorized: Boolean get() = httpStatus == 401
}

/**
 * Maps what a HohoApi call threw: an HTTP error reads the `{"error":{"code","message"}}` envelope
 * (a body without one gives "HTTP_<status>"), an I/O failure is a network error, and a body that
 * can't be decoded is "PARSE_ERROR".
 */
fun Throwable.toApiError(): ApiError = when (this) {
    is HttpException -> {
        // A missing or undecodable error body makes runCatching yield null. A 409 whose body has
        // code VERSION_CONFLICT gives ApiError("VERSION_CONFLICT", message, 409); a 500 with an
        // empty body gives code "HTTP_500".
        val detail = runCatching {
            ApiClient.json.decodeFromString(ErrorBody.serializer(), response()?.errorBody()?.string().orEmpty()).error
        }.getOrNull()
        ApiError(detail?.code ?: "HTTP_${code()}", detail?.message.orEmpty(), code())
    }
    is IOException -> ApiError("NETWORK_ERROR", message.orEmpty(), isNetwork = true)
    is SerializationException -> ApiError("PARSE_ERROR", message.orEmpty())
    else -> ApiError("UNKNOWN", message.orEmpty())
}
