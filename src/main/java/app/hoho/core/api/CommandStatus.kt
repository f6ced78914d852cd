/*
 * Maps command lifecycle states to and from their wire strings; only SUCCEEDED and FAILED count as
 * terminal.
 */
package app.hoho.core.api

enum class CommandStatus(val wire: String) {
    REQUESTED("requested"),
    DELIVERED("delivered"),
    SUCCEEDED("succeeded"),
    FAILED("failed");

    val isTerminal: Boolean get() = this == SUCCEEDED || this == FAILED

    companion object {
        /**
         * Returns null for null or unrecognized strings instead of throwing.
         */
        fun fromWire(value: String?): CommandStatus? = entries.firstOrNull { it.wire == value }
    }
}
