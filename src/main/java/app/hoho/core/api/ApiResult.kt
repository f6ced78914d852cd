/*
 * Failure extends ApiResult<Nothing>, so through out variance one Failure fits any ApiResult<T>.
 */
package app.hoho.core.api

/**
 * Outcome of an API call: the decoded value, or the [ApiError] it failed with.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>()
    data class Failure(val error: ApiError) : ApiResult<Nothing>()

    /** The value on success, null on failure. */
    fun getOrNull(): T? = (this as? Success)?.value
}
