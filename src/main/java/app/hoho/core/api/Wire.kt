/*
 * Groups the string values exchanged with the backend under a shared prefix per concern, such as
 * categories, modes, commands, notifications and policy events. A few strings recur under
 * different prefixes, so a raw value alone does not say which group it belongs to.
 */
package app.hoho.core.api

/**
 * String identifiers exchanged with the backend, kept in one typed place so raw
 * literals don't drift between modules.
 */
object Wire {
    /**
     * CATEGORY_STUDY and MODE_STUDY are both "study", so a comparison must use the constant of the
     * field being read, not any equal string.
     */
    const val CATEGORY_STUDY = "study"
    const val CATEGORY_GAME = "game"
    const val CATEGORY_VIDEO = "video"
    const val CATEGORY_SNS = "sns"
    const val CATEGORY_OTHER = "other"

    const val MODE_FREE = "free"
    const val MODE_STUDY = "study"
    const val MODE_SCHOOL = "school"
    const val MODE_SLEEP = "sleep"
    const val MODE_ESSENTIAL = "essential"

    /**
     * These reuse "unlock_today" and "lock", the same strings as DECISION_UNLOCK_TODAY and
     * COMMAND_LOCK.
     */
    const val OVERRIDE_UNLOCK_TODAY = "unlock_today"
    const val OVERRIDE_LOCK = "lock"

    const val MANAGEMENT_STANDARD = "standard"
    const val MANAGEMENT_DEVICE_OWNER = "device_owner"

    const val COMMAND_REFRESH_LOCATION = "refresh_location"
    const val COMMAND_LOCK = "lock"
    const val COMMAND_UNLOCK = "unlock"
    const val COMMAND_ADD_MINUTES = "add_minutes"

    /**
     * Lifecycle states reported for a command; FAILED shares its string with POLICY_EVENT_FAILED.
     */
    const val COMMAND_STATUS_REQUESTED = "requested"
    const val COMMAND_STATUS_DELIVERED = "delivered"
    const val COMMAND_STATUS_SUCCEEDED = "succeeded"
    const val COMMAND_STATUS_FAILED = "failed"

    const val EXTENSION_PENDING = "pending"
    const val EXTENSION_APPROVED = "approved"
    const val EXTENSION_DENIED = "denied"

    const val DECISION_APPROVE_10 = "approve_10"
    const val DECISION_APPROVE_30 = "approve_30"
    const val DECISION_UNLOCK_TODAY = "unlock_today"
    const val DECISION_DENY = "deny"

    const val GEOFENCE_STATE_UNKNOWN = "unknown"
    const val GEOFENCE_EVENT_ENTER = "enter"
    const val GEOFENCE_EVENT_EXIT = "exit"

    const val NOTIF_GEOFENCE_ENTER = "geofence_enter"
    const val NOTIF_GEOFENCE_EXIT = "geofence_exit"
    const val NOTIF_EXTENSION_REQUEST = "extension_request"
    const val NOTIF_COMMAND_FAILED = "command_failed"
    const val NOTIF_PERMISSION_LOST = "permission_lost"
    const val NOTIF_BATTERY_LOW = "battery_low"

    /**
     * Matching "failed" tells only which group applies from the surrounding field.
     */
    const val POLICY_EVENT_APPLIED = "applied"
    const val POLICY_EVENT_FAILED = "failed"
}
