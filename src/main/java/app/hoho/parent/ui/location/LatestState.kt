/*
 * Latest-location status: loading, no device, not found, an error with a message, or loaded with a
 * LatestLocation.
 */
package app.hoho.parent.ui.location

import app.hoho.core.api.LatestLocation

sealed interface LatestState {
    data object Loading : LatestState
    data object NoDevice : LatestState
    data class Loaded(val location: LatestLocation) : LatestState
    data object NotFound : LatestState
    data class Error(val message: String) : LatestState
}
