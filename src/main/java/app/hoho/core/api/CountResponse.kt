/*
 * Serializable payload holding a single integer under the JSON key "count".
 */
package app.hoho.core.api

import kotlinx.serialization.Serializable

@Serializable
data class CountResponse(val count: Int)
