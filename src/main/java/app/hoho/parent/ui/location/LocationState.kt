/*
 * Location screen state; defaults mean no child selected, latest location still loading, nothing
 * saving, no message.
 */
package app.hoho.parent.ui.location

import app.hoho.core.api.Geofence

data class LocationState(
    val selectedChildId: String? = null,
    val latest: LatestState = LatestState.Loading,
    val geofences: List<Geofence> = emptyList(),
    val saving: Boolean = false,
    val message: String? = null,
)
