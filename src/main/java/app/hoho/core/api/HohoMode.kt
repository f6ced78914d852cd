package app.hoho.core.api

/**
 * Wire strings must stay unique, because fromWire takes the first match.
 */
enum class HohoMode(val wire: String) {
    FREE("free"),
    SCHOOL("school"),
    STUDY("study"),
    SLEEP("sleep"),
    ESSENTIAL("essential");

    companion object {
        // Unknown or missing wire values fall back to FREE.
        fun fromWire(value: String?): HohoMode =
            entries.firstOrNull { it.wire == value } ?: FREE
    }
}
