/*
 * Closed set of settings confirmations; the two device actions each carry a device id and name.
 */
package app.hoho.parent.ui.settings

sealed interface Confirm {

    data object Logout : Confirm

    data class Unlink(val deviceId: String, val name: String) : Confirm

    data class DeleteLocations(val deviceId: String, val name: String) : Confirm
}
