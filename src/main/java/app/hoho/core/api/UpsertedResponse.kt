package app.hoho.core.api

import kotlinx.serialization.Serializable

/**
 * Reply to postUsageBatch: how many items were inserted or updated.
 */
@Serializable
data class UpsertedResponse(val upserted: Int)
