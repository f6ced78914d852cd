/*
 * Maps each command kind to and from the lowercase string used on the wire.
 */
package app.hoho.core.api

enum class CommandType(val wire: String) {
    LOCK("lock"),
    UNLOCK("unlock"),
    ADD_MINUTES("add_minutes"),
    REFRESH_LOCATION("refresh_location");

    companion object {
        /**
         * Returns null for null or unrecognized values.
         */
        fun fromWire(value: String?): CommandType? = entries.firstOrNull { it.wire == value }
    }
}
