/*
 * Immutable requests-screen state whose defaults describe an unloaded screen: empty lists, nothing
 * in flight, no error or message.
 */
package app.hoho.parent.ui.requests

import app.hoho.core.api.ExtensionRequest

data class RequestsState(
    val loaded: Boolean = false,
    val pending: List<ExtensionRequest> = emptyList(),
    val processed: List<ExtensionRequest> = emptyList(),
    val inFlight: Set<String> = emptySet(),
    val error: String? = null,
    val message: String? = null,
)
