/*
 * Serializable version pair whose applied_version falls back to 0 when the field is absent.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PolicyVersionInfo(
    val version: Long,
    @SerialName("applied_version") val appliedVersion: Long = 0,
) {
    /**
     * True once appliedVersion reaches or passes version, e.g. applied 5 against version 4.
     */
    val isUpToDate: Boolean get() = appliedVersion >= version
}
