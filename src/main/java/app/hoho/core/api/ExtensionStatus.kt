/*
 * Statuses carry their lowercase wire strings, and fromWire returns null for a null or unknown
 * value.
 */
package app.hoho.core.api

enum class ExtensionStatus(val wire: String) {
    PENDING("pending"),
    APPROVED("approved"),
    DENIED("denied"),
    ;

    companion object {
        fun fromWire(value: String?): ExtensionStatus? =
            entries.firstOrNull { it.wire == value }
    }
}
