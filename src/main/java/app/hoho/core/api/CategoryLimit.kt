/*
 * Serializable minutes limit for a category held as a plain string.
 */
package app.hoho.core.api

import kotlinx.serialization.Serializable

@Serializable
data class CategoryLimit(
    val category: String,
    val minutes: Int,
)
