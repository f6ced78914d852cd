/*
 * Pairs each known notification type with its wire string.
 */
package app.hoho.core.api

enum class NotificationType(val wire: String) {
    EXTENSION_REQUEST("extension_request"),
    GEOFENCE_ENTER("geofence_enter"),
    GEOFENCE_EXIT("geofence_exit"),
    PERMISSION_LOST("permission_lost"),
    COMMAND_FAILED("command_failed"),
    BATTERY_LOW("battery_low");

    companion object {
        /**
         * Returns the first constant whose wire string equals the value; a null or unlisted string
         * gives null instead of throwing.
         */
        fun fromWire(value: String?): NotificationType? = entries.firstOrNull { it.wire == value }
    }
}
