package app.hoho.core.api

/**
 * A decision on an extension request. The wire name is the lowercase enum name
 * (`deny`, `approve_10`, etc.).
 */
enum class ExtensionDecision(
    val wire: String,
) {
    /**
     * Wire strings are set explicitly, so renaming an entry never changes what is sent or parsed.
     */
    DENY("deny"),
    APPROVE_10("approve_10"),
    APPROVE_30("approve_30"),
    UNLOCK_TODAY("unlock_today"),
    ;

    companion object {
        /** Parses a wire value, or null for anything off the closed set. */
        fun fromWire(value: String?): ExtensionDecision? = entries.firstOrNull { it.wire == value }
    }
}
