package app.hoho.core.policy

/**
 * Constant names are the wire form read by fromWire, so renaming an entry changes what parses.
 */
enum class DecisionReason(val allowed: Boolean) {
    ESSENTIAL(true),
    GUARDIAN_LOCK(false),       // guardian lock
    GUARDIAN_UNLOCK(true),
    SCHEDULE_SLEEP(false),
    SCHEDULE_ESSENTIAL(false),
    SCHEDULE_SCHOOL(false),
    SCHEDULE_STUDY(false),
    APP_BLOCKED(false),
    EXEMPT(true),               // not subject to limits
    APP_LIMIT(false),
    CATEGORY_LIMIT(false),
    DAILY_BUDGET(false),
    ALLOWED(true);              // allowed as usual

    /**
     * Matching is exact and case-sensitive: "ALLOWED" maps, while "allowed" and null both give
     * null.
     */
    companion object {
        // Reverse-map a wire value to a DecisionReason by name, so an unknown
        // value stays distinguishable (null) instead of silently defaulting.
        fun fromWire(value: String?): DecisionReason? =
            entries.firstOrNull { it.name == value }
    }
}
