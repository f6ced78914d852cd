/*
 * Refresh state; insideGeofence maps child id to geofence label.
 */
package app.hoho.parent.ui.home

data class HomeExtras(
    val refreshing: Boolean = false,
    val error: String? = null,
    val unreadNotifications: Int = 0,
    val insideGeofence: Map<String, String> = emptyMap(),
)
